/*
 * Builds random sample JSON that follows the shape of a JSON Schema. Each public entry point
 * funnels into generateMockData(JsonNode), which reads the node's type and recurses through object
 * properties and array items, so nested schemas are filled depth-first. The single ObjectMapper
 * parses input, prints output and creates every node. The single Random drives every choice, so
 * repeated calls on one schema normally give different results.
 */
package cn.rallara.schema.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * JSON Schema Mock 数据生成器
 * <p>
 * 根据 JSON Schema 生成符合规范的 mock 数据，支持各种 JSON Schema 类型和格式
 */
public class JsonSchemaMocker {
    private final ObjectMapper mapper;
    private final Random random;

    public JsonSchemaMocker() {
        this.mapper = new ObjectMapper();
        this.random = new Random();
    }

    /**
     * 根据 JSON Schema 字符串生成格式化后的 mock 数据
     */
    public String generateMockData(String jsonSchema) throws Exception {
        // Malformed schema text makes readTree throw, and that exception is passed on to the
        // caller; the result is indented multi-line JSON text.
        JsonNode schemaNode = mapper.readTree(jsonSchema);
        JsonNode mockData = generateMockData(schemaNode);
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(mockData);
    }

    /**
     * 生成 mock 数据
     */
    public JsonNode generateMockData(JsonNode schemaNode) {
        // path never returns null, so a schema without type reads as empty text here rather than
        // failing; for example the schema {} produces the text node "unknown".
        String type = schemaNode.path("type").asText();

        switch (type) {
            case "object" -> {
                return generateMockObject(schemaNode);
            }
            case "array" -> {
                return generateMockArray(schemaNode);
            }
            case "string" -> {
                return generateMockString(schemaNode);
            }
            case "integer" -> {
                return generateMockInteger(schemaNode);
            }
            case "number" -> {
                return generateMockNumber(schemaNode);
            }
            case "boolean" -> {
                return mapper.getNodeFactory().booleanNode(random.nextBoolean());
            }
            case "null" -> {
                return mapper.getNodeFactory().nullNode();
            }
            default -> {
                // 处理无类型或复合类型
                return mapper.getNodeFactory().textNode("unknown");
            }
        }
    }

    /**
     * Only names under properties are produced, so a schema without properties gives an empty
     * object, and a required name absent from properties is never emitted. Required fields are
     * always included, and every other field gets its own coin flip, so three optional fields can
     * yield anywhere from none to all three.
     */
    private JsonNode generateMockObject(JsonNode schemaNode) {
        ObjectNode result = mapper.createObjectNode();
        JsonNode properties = schemaNode.path("properties");
        JsonNode required = schemaNode.path("required");

        Set<String> requiredFields = new HashSet<>();
        if (required.isArray()) {
            required.forEach(field -> requiredFields.add(field.asText()));
        }

        properties.fields().forEachRemaining(entry -> {
            String propertyName = entry.getKey();
            JsonNode propertySchema = entry.getValue();

            // 只处理必需字段或约50%的可选字段
            if (requiredFields.contains(propertyName) || random.nextBoolean()) {
                result.set(propertyName, generateMockData(propertySchema));
            }
        });

        return result;
    }

    /**
     * enum is checked before items, so an array schema with enum returns a one-element array
     * holding one enum value picked at random; an empty enum makes nextInt(0) throw
     * IllegalArgumentException.
     */
    private JsonNode generateMockArray(JsonNode schemaNode) {
        ArrayNode result = mapper.createArrayNode();
        JsonNode items = schemaNode.path("items");
        if (schemaNode.has("enum")) {
            JsonNode enumValues = schemaNode.path("enum");
            int index = random.nextInt(enumValues.size());
            result.add(enumValues.get(index));
            return result;
        }
        // nextInt(1) can only return 0, so count is 1 and every generated array holds exactly one
        // item.
        int count = random.nextInt(1) + 1;

        for (int i = 0; i < count; i++) {
            // Without items the missing node has no type, so the single element becomes the text
            // "unknown".
            result.add(generateMockData(items));
        }

        return result;
    }

    private JsonNode generateMockString(JsonNode schemaNode) {
        // Only email, date and date-time get special values; any other or missing format gives a
        // random alphanumeric word of 5 to 14 characters.
        String format = schemaNode.path("format").asText("");

        switch (format) {
            case "email":
                return generateMockEmail();
            case "date":
                return generateMockDate();
            case "date-time":
                return generateMockDateTime();
            default:
                return generateRandomString();
        }
    }

    /**
     * Bounds default to the int range and are clamped to it, so a maximum of 5000000000 becomes
     * 2147483647. The value is minimum plus a truncated fraction of the span: with minimum 1 and
     * maximum 10 the result is 1 through 9.
     */
    private JsonNode generateMockInteger(JsonNode schemaNode) {
        long minimum = schemaNode.path("minimum").asLong(Integer.MIN_VALUE);
        long maximum = schemaNode.path("maximum").asLong(Integer.MAX_VALUE);

        minimum = Math.max(minimum, Integer.MIN_VALUE);
        maximum = Math.min(maximum, Integer.MAX_VALUE);

        long value = minimum + (long) (random.nextDouble() * (maximum - minimum));
        return mapper.getNodeFactory().numberNode(value);
    }

    private JsonNode generateMockNumber(JsonNode schemaNode) {
        // Missing bounds default to -1000 and 1000; with minimum 0 and maximum 2, a draw of 0.25
        // gives 0.5.
        double minimum = schemaNode.path("minimum").asDouble(-1000.0);
        double maximum = schemaNode.path("maximum").asDouble(1000.0);

        double value = minimum + random.nextDouble() * (maximum - minimum);
        return mapper.getNodeFactory().numberNode(value);
    }

    private JsonNode generateMockDate() {
        LocalDate date = LocalDate.now().plusDays(random.nextInt(365));
        return mapper.getNodeFactory().textNode(date.format(DateTimeFormatter.ISO_DATE));
    }

    private JsonNode generateMockDateTime() {
        // Adds up to 364 days, 23 hours, 59 minutes and 59 seconds to the current local time; as a
        // LocalDateTime, the text carries no zone offset.
        LocalDateTime dateTime = LocalDateTime.now()
                .plusDays(random.nextInt(365))
                .plusHours(random.nextInt(24))
                .plusMinutes(random.nextInt(60))
                .plusSeconds(random.nextInt(60));
        return mapper.getNodeFactory().textNode(dateTime.format(DateTimeFormatter.ISO_DATE_TIME));
    }

    private JsonNode generateMockEmail() {
        String[] domains = { "example.com", "test.com", "mock.org", "demo.net" };
        // Usernames are 5 to 9 lowercase letters or digits, joined to one of four fixed domains.
        String username = generateRandomWord(5 + random.nextInt(5)).toLowerCase();
        String domain = domains[random.nextInt(domains.length)];
        return mapper.getNodeFactory().textNode(username + "@" + domain);
    }

    private JsonNode generateRandomString() {
        return mapper.getNodeFactory().textNode(generateRandomWord(5 + random.nextInt(10)));
    }

    /**
     * Each character is drawn uniformly from 62 letters and digits; a length of zero returns an
     * empty string.
     */
    private String generateRandomWord(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

}
