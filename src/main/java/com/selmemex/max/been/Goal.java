package com.selmemex.max.been;

/**
 * A profile's daily goal: steps, kcal burned and hours of sleep; a new one holds the defaults that
 * stand while a profile has no goal stored (as NetworkHelper sends).
 */
public class Goal {
	/**
	 * A new Goal starts with these values, but queryGoal returns null rather than a default Goal
	 * when the profile has no stored row.
	 */
	private int step = 2000;
	private double burn = 100;
	private double sleep = 8.0;

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public double getBurn() {
		return burn;
	}

	public void setBurn(double burn) {
		this.burn = burn;
	}

	public double getSleep() {
		return sleep;
	}

	public void setSleep(double sleep) {
		this.sleep = sleep;
	}
}
