// Part of the replacement for the OpenVPN for Android library (see VpnProfile): reads an OpenVPN
// client config into a VpnProfile.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigParser {

    /** Each directive with the arguments of each line that gives it; an inline block is one argument. */
    private final Map<String, List<List<String>>> options = new HashMap<>();

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                // an inline block such as <ca>…</ca>
                String name = line.substring(1, line.length() - 1);
                StringBuilder content = new StringBuilder();
                while (!("</" + name + ">").equals(line = in.readLine())) {
                    if (line == null) {
                        throw new ConfigParseError("Unclosed inline block <" + name + ">");
                    }
                    content.append(line).append('\n');
                }
                add(name, Arrays.asList(content.toString()));
            } else {
                // Lines split on whitespace only, so a quoted argument that holds spaces breaks
                // into several words, unlike the library's parser, which honours quotes and
                // backslash escapes.
                List<String> words = Arrays.asList(line.split("\\s+"));
                add(words.get(0), words.subList(1, words.size()));
            }
        }
    }

    private void add(String name, List<String> arguments) {
        if (!options.containsKey(name)) {
            options.put(name, new ArrayList<List<String>>());
        }
        options.get(name).add(arguments);
    }

    private String last(String name, int index, String otherwise) {
        List<List<String>> lines = options.get(name);
        if (lines == null || lines.get(lines.size() - 1).size() <= index) {
            return otherwise;
        }
        return lines.get(lines.size() - 1).get(index);
    }

    /** The profile connects to the first remote; its port defaults to the port line. */
    public VpnProfile convertProfile() throws ConfigParseError {
        List<List<String>> remotes = options.get("remote");
        if (remotes == null || remotes.get(0).isEmpty()) {
            throw new ConfigParseError("No remote in the config");
        }
        List<String> remote = remotes.get(0);
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote.get(0);
        profile.mServerPort = remote.size() > 1 ? remote.get(1) : last("port", 0, "1194");
        return profile;
    }
}
