package com.selmemex.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Stands in for the account server "AppManager" that NetworkHelper posts to (R.string.server_url,
 * http://localhost:8090/AppManager/): users, their goals and their uploaded hours, kept in memory
 * while it runs. Form fields and answers as NetworkHelper sends and parses them, UTF-8.
 */
public class AppManagerServer {

	private static HttpServer server;
	private static final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
	private static final Map<String, Map<String, String>> goals = new HashMap<String, Map<String, String>>();
	// userId -> "yyyy-MM-dd HH" -> the uploaded fields of that hour
	private static final Map<String, TreeMap<String, Map<String, String>>> hours = new HashMap<String, TreeMap<String, Map<String, String>>>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		start(port);
		System.out.println("AppManager on http://127.0.0.1:" + port + "/AppManager/");
	}

	/** Starts with empty storage. */
	public static synchronized void start(int port) throws IOException {
		stop();
		users.clear();
		goals.clear();
		hours.clear();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/AppManager/", AppManagerServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The hours stored for a user, "yyyy-MM-dd HH" each, oldest first. */
	public static synchronized String hours(String userId) {
		return hours.getOrDefault(userId, new TreeMap<String, Map<String, String>>()).keySet().toString();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (!pair.isEmpty())
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : null);
		}
		String answer = answer(path.substring(path.lastIndexOf('/') + 1), form);
		byte[] out = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private static synchronized String answer(String action, Map<String, String> form) {
		String userId = form.get("userId");
		Map<String, String> user = users.get(userId);
		TreeMap<String, Map<String, String>> userHours = hours.getOrDefault(userId, new TreeMap<String, Map<String, String>>());
		switch (action) {
		case "resignUserAction.action":
			if (byName(form.get("name")) != null)
				return "用户名已存在";
			form.put("id", String.valueOf(users.size() + 1));
			users.put(form.get("id"), form);
			return "注册成功";
		case "loginUserAction.action":
			user = byName(form.get("name"));
			if (user == null || !Objects.equals(user.get("password"), form.get("password")))
				return "账号或密码错误";
			return "{\"user\":[{" + json(user, "id", "name", "password", "hight", "weight", "sex", "money") + "}]}";
		case "updatePasswordUserAction.action":
			user = users.get(form.get("id"));
			if (user == null)
				return "修改失败";
			user.put("password", form.get("password"));
			return "修改成功";
		case "saveOrUpdateTargetAction.action":
			if (user == null)
				return "保存失败";
			goals.put(userId, form);
			return "保存成功";
		case "saveSleepDataAction.action":
			if (user == null || form.get("date") == null || form.get("date").length() < 13)
				return "添加失败";
			hours.computeIfAbsent(userId, k -> userHours).put(form.get("date").substring(0, 13), form);
			return "添加成功";
		case "findLastTimeByUserIdMoveDataAction.action":
			return userHours.isEmpty() ? "时间为空" : userHours.lastKey() + ":00:00.0";
		case "findByUserIdSleepDataAction.action":
			List<String> list = new ArrayList<String>();
			for (Map.Entry<String, Map<String, String>> e : userHours.entrySet())
				list.add("{\"date\":\"" + e.getKey() + ":00:00\"," + json(e.getValue(), "walkCount", "calorie", "score") + "}");
			return "{\"sleepData\":[" + String.join(",", list) + "]}";
		case "findTheFineMoveRankAction.action":
			// period day, week or month back from today; anything else counts all hours
			String period = String.valueOf(form.get("period"));
			Calendar from = Calendar.getInstance();
			from.add(Calendar.DAY_OF_MONTH, period.equals("day") ? 0 : period.equals("week") ? -6 : period.equals("month") ? -29 : -36500);
			String fromKey = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(from.getTime()) + " 00";
			final Map<String, Integer> steps = new HashMap<String, Integer>();
			for (Map<String, String> u : users.values()) {
				int sum = 0;
				for (Map<String, String> h : hours.getOrDefault(u.get("id"), new TreeMap<String, Map<String, String>>()).tailMap(fromKey).values())
					sum += Integer.parseInt(h.get("walkCount"));
				steps.put(u.get("name"), sum);
			}
			List<String> names = new ArrayList<String>(steps.keySet());
			names.sort((a, b) -> steps.get(b) - steps.get(a));
			list = new ArrayList<String>();
			for (String name : names)
				list.add("{\"name\":\"" + escape(name) + "\",\"walkCount\":" + steps.get(name) + "}");
			return "{\"rank\":[" + String.join(",", list) + "]}";
		}
		return null;
	}

	private static Map<String, String> byName(String name) {
		for (Map<String, String> user : users.values())
			if (Objects.equals(user.get("name"), name))
				return user;
		return null;
	}

	private static String json(Map<String, String> map, String... keys) {
		List<String> fields = new ArrayList<String>();
		for (String key : keys)
			fields.add("\"" + key + "\":" + (map.get(key) == null ? "null" : "\"" + escape(map.get(key)) + "\""));
		return String.join(",", fields);
	}

	private static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
