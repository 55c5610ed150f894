package com.selmemex.max.been;

import java.util.Calendar;

/**
 * One hour of the band's history: the hour it starts at, the steps walked, the kcal burned and
 * the sleep grade (0 awake, 1 light, 2 deep).
 */
public class HistoryHour {
	/**
	 * The hour the row starts at. Only its hour is stored, in Global.sdf_3 form, so minutes and
	 * seconds are lost on save.
	 */
	private Calendar date;
	private int step;
	private double burn;
	/**
	 * ParserHelper fills this from the low two bits of a word, so parsed values range from 0 to 3.
	 */
	private int sleepGrade;

	public Calendar getDate() {
		return date;
	}

	public void setDate(Calendar date) {
		this.date = date;
	}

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

	public int getSleepGrade() {
		return sleepGrade;
	}

	public void setSleepGrade(int sleepGrade) {
		this.sleepGrade = sleepGrade;
	}
}
