/*
 * Bus area of the backend replacement (shared/API.md): banners, stops nearest a point, the lines of a stop, the opposite
 * direction of a line, a line's stops, the line search, timetables and the latest app version, computed from data.json's
 * "banners", "stations", "lines" and "versions"; also starts BusSocketServer, which moves the lines' buses.
 */
package busstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class BusEndpoints {

    private static final double EARTH_RADIUS_METRES = 6371000;

    static void register() {
        BackendServer.route("app/banner/banner_list.do", req -> {
            return Reply.ok(Data.array("banners"));
        });

        BackendServer.route("app/busLineStation/query_busLineStations.do", req -> {
            String name = req.param("stationName") == null ? "" : req.param("stationName");
            List<JsonObject> stations = new ArrayList<>();
            for (JsonElement element : Data.array("stations")) {
                JsonObject station = element.getAsJsonObject();
                if (station.get("stationName").getAsString().contains(name)) {
                    stations.add(stationAnswer(station, 0, req));
                }
            }
            stations.sort(Comparator.comparingDouble(station -> station.get("distance").getAsDouble()));
            return Reply.ok(Data.page(stations, req));
        });

        BackendServer.route("app/busLine/query_busLinesByStation.do", req -> {
            int stationId = req.intParam("stationId", -1);
            List<JsonObject> lines = new ArrayList<>();
            for (JsonElement element : Data.array("lines")) {
                JsonObject line = element.getAsJsonObject();
                int index = stationIndex(line, stationId);
                if (index > 0) {
                    JsonObject station = stationAnswer(station(stationId), index, req);
                    lines.add(lineAnswer(line, station));
                }
            }
            return Reply.ok(lines);
        });

        BackendServer.route("app/busLine/change_line.do", req -> {
            JsonObject line = line(req.intParam("lineId", -1));
            if (line == null) {
                return Reply.fail("线路不存在");
            }
            JsonObject reverse = line(line.get("reverseLineId").getAsInt());
            JsonObject current = station(req.intParam("stationId", -1));
            JsonArray reverseStationIds = reverse.getAsJsonArray("stationIds");
            int index = 1;
            for (int i = 0; i < reverseStationIds.size(); i++) {
                JsonObject stop = station(reverseStationIds.get(i).getAsInt());
                if (current != null && stop.get("stationName").getAsString().equals(current.get("stationName").getAsString())) {
                    index = i + 1;
                }
            }
            JsonObject station = stationAnswer(station(reverseStationIds.get(index - 1).getAsInt()), index, req);
            return Reply.ok(lineAnswer(reverse, station));
        });

        BackendServer.route("app/busLineStation/busLineStation_list.do", req -> {
            JsonObject line = line(req.intParam("lineId", -1));
            if (line == null) {
                return Reply.fail("线路不存在");
            }
            JsonArray stationIds = line.getAsJsonArray("stationIds");
            List<JsonObject> stations = new ArrayList<>();
            for (int i = 0; i < stationIds.size(); i++) {
                stations.add(stationAnswer(station(stationIds.get(i).getAsInt()), i + 1, req));
            }
            return Reply.ok(stations);
        });

        BackendServer.route("app/busLine/query_busLines.do", req -> {
            String lineName = req.param("lineName") == null ? "" : req.param("lineName");
            List<JsonObject> lines = new ArrayList<>();
            for (JsonElement element : Data.array("lines")) {
                JsonObject line = element.getAsJsonObject();
                if (!line.get("lineName").getAsString().contains(lineName)) {
                    continue;
                }
                JsonObject nearest = null;
                JsonArray stationIds = line.getAsJsonArray("stationIds");
                for (int i = 0; i < stationIds.size(); i++) {
                    JsonObject station = stationAnswer(station(stationIds.get(i).getAsInt()), i + 1, req);
                    if (nearest == null || station.get("distance").getAsDouble() < nearest.get("distance").getAsDouble()) {
                        nearest = station;
                    }
                }
                lines.add(lineAnswer(line, nearest));
            }
            lines.sort(Comparator.comparingDouble(line -> line.get("distance").getAsDouble()));
            return Reply.ok(lines);
        });

        BackendServer.route("app/busLine/timetable.do", req -> {
            JsonObject line = line(req.intParam("lineId", -1));
            if (line == null) {
                return Reply.fail("线路不存在");
            }
            return Reply.ok(line.getAsJsonArray("timetable"));
        });

        BackendServer.route("app/version/latest.do", req -> {
            JsonObject latest = null;
            for (JsonElement element : Data.array("versions")) {
                JsonObject version = element.getAsJsonObject();
                if (req.param("type") != null && !req.param("type").equals(version.get("type").getAsString())) {
                    continue;
                }
                if (latest == null || compareVersions(version.get("version").getAsString(), latest.get("version").getAsString()) > 0) {
                    latest = version;
                }
            }
            if (latest == null) {
                return Reply.fail("暂无版本信息");
            }
            JsonObject answer = new JsonObject();
            answer.add("version", latest.get("version"));
            answer.add("url", latest.get("url"));
            return Reply.ok(answer);
        });

        BusSocketServer.startOn(BackendServer.socketPort());
    }

    /** Moves each bus of the line one step (coming to a stop, at it, just left it, then coming to the next) and answers the buses. */
    static synchronized List<JsonObject> moveBuses(int lineId) {
        List<JsonObject> busCars = new ArrayList<>();
        JsonObject line = line(lineId);
        if (line == null) {
            return busCars;
        }
        JsonArray stationIds = line.getAsJsonArray("stationIds");
        for (JsonElement element : line.getAsJsonArray("buses")) {
            JsonObject bus = element.getAsJsonObject();
            int stationIndex = bus.get("stationIndex").getAsInt();
            int arriveState = bus.get("arriveState").getAsInt() + 1;
            if (arriveState > 2) {
                arriveState = 0;
                stationIndex = stationIndex % stationIds.size() + 1;
            }
            bus.addProperty("stationIndex", stationIndex);
            bus.addProperty("arriveState", arriveState);
            JsonObject station = station(stationIds.get(stationIndex - 1).getAsInt());
            JsonObject busCar = new JsonObject();
            busCar.add("busPlate", bus.get("busPlate"));
            busCar.addProperty("stationIndex", stationIndex);
            busCar.addProperty("arriveState", arriveState);
            busCar.add("latitude", station.get("tengxunLatitude"));
            busCar.add("longitude", station.get("tengxunLongitude"));
            busCars.add(busCar);
        }
        return busCars;
    }

    static JsonObject line(int id) {
        return Data.find("lines", "id", String.valueOf(id));
    }

    static JsonObject station(int id) {
        return Data.find("stations", "id", String.valueOf(id));
    }

    /** The 1-based index of the stop on the line, 0 when the line does not serve it. */
    private static int stationIndex(JsonObject line, int stationId) {
        JsonArray stationIds = line.getAsJsonArray("stationIds");
        for (int i = 0; i < stationIds.size(); i++) {
            if (stationIds.get(i).getAsInt() == stationId) {
                return i + 1;
            }
        }
        return 0;
    }

    /** A Station of the app: the stop with its index on a line, the ids of its lines and its distance from lat/lon. */
    private static JsonObject stationAnswer(JsonObject station, int stationIndex, Req req) {
        JsonObject answer = station.deepCopy();
        List<String> lineIds = new ArrayList<>();
        for (JsonElement element : Data.array("lines")) {
            if (stationIndex(element.getAsJsonObject(), station.get("id").getAsInt()) > 0) {
                lineIds.add(element.getAsJsonObject().get("id").getAsString());
            }
        }
        answer.addProperty("localLineIds", String.join(",", lineIds));
        answer.addProperty("stationIndex", stationIndex);
        double distance = 0;
        if (req.param("lat") != null && req.param("lon") != null) {
            distance = haversine(Double.parseDouble(req.param("lat")), Double.parseDouble(req.param("lon")),
                    station.get("tengxunLatitude").getAsDouble(), station.get("tengxunLongitude").getAsDouble());
        }
        answer.addProperty("distance", distance);
        return answer;
    }

    /** A BusLine of the app: the line's own fields, the given stop, its distance and the next departure. */
    private static JsonObject lineAnswer(JsonObject line, JsonObject station) {
        JsonObject answer = line.deepCopy();
        answer.remove("reverseLineId");
        answer.remove("stationIds");
        answer.remove("timetable");
        answer.remove("buses");
        answer.add("station", station);
        answer.add("distance", station.get("distance"));
        answer.addProperty("nextSendTime", nextSendTime(line.getAsJsonArray("timetable")));
        return answer;
    }

    /** The first departure after now, else the first of the day; "暂无" for a line without a timetable. */
    static String nextSendTime(JsonArray timetable) {
        if (timetable.size() == 0) {
            return "暂无";
        }
        String now = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        for (JsonElement time : timetable) {
            if (time.getAsString().compareTo(now) > 0) {
                return time.getAsString();
            }
        }
        return timetable.get(0).getAsString();
    }

    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(a));
    }

    private static int compareVersions(String first, String second) {
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            int firstPart = i < firstParts.length ? Integer.parseInt(firstParts[i]) : 0;
            int secondPart = i < secondParts.length ? Integer.parseInt(secondParts[i]) : 0;
            if (firstPart != secondPart) {
                return Integer.compare(firstPart, secondPart);
            }
        }
        return 0;
    }
}
