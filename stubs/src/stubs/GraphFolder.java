// Part of the HTTPS stand-in: the Microsoft Graph calls OneDriveFolderSizeUpdate makes, answered
// from a folder tree: <root>/users/<user id>/drives/<drive name>/<files and folders>.
//   GET /v1.0/users?$top=n                 users in name order, paged with @odata.nextLink
//   GET /v1.0/users/{id}/drives            the user's drives; a drive's id is <user id>~<drive name>
//                                          and its webUrl ends in /<drive name>
//   GET /v1.0/drives/{id}/root:/{path}[:]  the item at path, its size summed from the files under it
package stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.mockwebserver.MockResponse;

class GraphFolder {

	static MockResponse answer(String path, String rawQuery, Path root) throws IOException {
		Map<String, String> query = query(rawQuery);
		String[] parts = path.replaceFirst("^/v1\\.0/", "").split("/", 3);
		JSONObject body = null;
		if (parts.length == 1 && parts[0].equals("users")) {
			body = users(root, Integer.parseInt(query.getOrDefault("$top", "100")),
					Integer.parseInt(query.getOrDefault("$skiptoken", "0")));
		} else if (parts.length == 3 && parts[0].equals("users") && parts[2].equals("drives")) {
			body = drives(root, parts[1]);
		} else if (parts.length == 3 && parts[0].equals("drives") && parts[2].startsWith("root:")) {
			body = item(root, parts[1], parts[2].substring("root:".length()).replaceFirst(":$", ""));
		}
		if (body == null) {
			return HttpsStandIn.respond(404, "application/json", "{\"error\":{\"code\":\"itemNotFound\"}}".getBytes());
		}
		return HttpsStandIn.respond(200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject users(Path root, int top, int skip) throws IOException {
		List<String> names = children(root.resolve("users"));
		JSONArray value = new JSONArray();
		for (String name : names.subList(Math.min(skip, names.size()), Math.min(skip + top, names.size()))) {
			value.put(new JSONObject().put("id", name).put("userPrincipalName", name).put("displayName", name));
		}
		JSONObject page = new JSONObject().put("value", value);
		if (skip + top < names.size()) {
			page.put("@odata.nextLink", "https://graph.microsoft.com/v1.0/users?$top=" + top + "&$skiptoken=" + (skip + top));
		}
		return page;
	}

	private static JSONObject drives(Path root, String userId) throws IOException {
		Path drives = root.resolve("users").resolve(userId).resolve("drives");
		if (!Files.isDirectory(drives)) {
			return null;
		}
		JSONArray value = new JSONArray();
		for (String name : children(drives)) {
			value.put(new JSONObject().put("id", userId + "~" + name).put("name", name).put("driveType", "business")
					.put("webUrl", "https://tenant-my.example/personal/" + userId + "/" + name));
		}
		return new JSONObject().put("value", value);
	}

	private static JSONObject item(Path root, String driveId, String itemPath) throws IOException {
		String[] drive = driveId.split("~", 2);
		if (drive.length != 2) {
			return null;
		}
		Path driveFolder = root.resolve("users").resolve(drive[0]).resolve("drives").resolve(drive[1]);
		Path item = driveFolder.resolve(itemPath.replaceFirst("^/+", "")).normalize();
		if (!item.startsWith(driveFolder.normalize()) || !Files.exists(item)) {
			return null;
		}
		long size;
		try (Stream<Path> files = Files.walk(item)) {
			size = files.filter(Files::isRegularFile).mapToLong(file -> {
				try {
					return Files.size(file);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}).sum();
		}
		JSONObject json = new JSONObject().put("id", driveId + ":" + itemPath).put("name", item.getFileName().toString())
				.put("size", size);
		if (Files.isDirectory(item)) {
			json.put("folder", new JSONObject().put("childCount", children(item).size()));
		}
		return json;
	}

	private static List<String> children(Path folder) throws IOException {
		if (!Files.isDirectory(folder)) {
			return List.of();
		}
		try (Stream<Path> list = Files.list(folder)) {
			return list.map(child -> child.getFileName().toString()).sorted().collect(Collectors.toList());
		}
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new TreeMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] keyValue = pair.split("=", 2);
				query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
						keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}
}
