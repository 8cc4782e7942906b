// Stand-in server (for the machine translation service that the app's TextTranslator calls, its
// address in R.string.cfg_address_translator): POST /translate?from=&to= with [{"Text"}] answers
// [{"translations":[{"text","to"}]}], translating word by word with the seed's small glossary
// ("glossary": {"de-en": {"word": "word"}}, either direction); words it lacks stay as they are.
// A language pair the glossary lacks answers 400 {"error":{"code","message"}} as the service does.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TranslateArea implements Routes.Area {
    private static final Pattern WORD = Pattern.compile("\\p{L}+");

    @Override
    public void register(Routes r) {
        r.central("POST", "/translate", TranslateArea::translate);
    }

    private static Reply translate(Call c) {
        String from = c.query("from").isEmpty() ? "" : c.query("from").get(0);
        String to = c.query("to").isEmpty() ? "" : c.query("to").get(0);
        Map<String, String> words = glossary(c.state.object("glossary"), from, to);
        if (words == null) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 400036);
            error.addProperty("message", "The language pair " + from + "-" + to + " is not supported.");
            JsonObject body = new JsonObject();
            body.add("error", error);
            return new Reply(400, body);
        }
        JsonArray out = new JsonArray();
        for (JsonElement item : c.body.getAsJsonArray()) {
            Matcher m = WORD.matcher(item.getAsJsonObject().get("Text").getAsString());
            StringBuilder text = new StringBuilder();
            while (m.find()) {
                String w = words.getOrDefault(m.group().toLowerCase(), m.group());
                boolean upper = Character.isUpperCase(m.group().charAt(0)) && m.start() == 0;
                m.appendReplacement(text, Matcher.quoteReplacement(upper ? Character.toUpperCase(w.charAt(0)) + w.substring(1) : w));
            }
            m.appendTail(text);
            JsonObject translation = new JsonObject();
            translation.addProperty("text", text.toString());
            translation.addProperty("to", to);
            JsonArray translations = new JsonArray();
            translations.add(translation);
            JsonObject result = new JsonObject();
            result.add("translations", translations);
            out.add(result);
        }
        return Reply.ok(out);
    }

    /** The word map from one language to the other, or null when the glossary lacks the pair. */
    private static Map<String, String> glossary(JsonObject glossary, String from, String to) {
        boolean reverse = !glossary.has(from + "-" + to);
        JsonObject pair = glossary.getAsJsonObject(reverse ? to + "-" + from : from + "-" + to);
        if (pair == null) return null;
        Map<String, String> words = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : pair.entrySet()) {
            if (reverse) words.put(e.getValue().getAsString(), e.getKey());
            else words.put(e.getKey(), e.getValue().getAsString());
        }
        return words;
    }
}
