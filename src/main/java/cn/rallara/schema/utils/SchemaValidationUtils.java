package cn.rallara.schema.utils;

import cn.rallara.schema.exception.SchemaValidationException;

import com.networknt.schema.JsonMetaSchema;
import com.networknt.schema.SpecVersion;

import org.apache.commons.lang3.StringUtils;

/**
 * Schema URI 规范化及版本识别工具
 */
public class SchemaValidationUtils {
    public static String normalize(String schemaUrl) {
        // Null or blank input is returned as is. A null then matches no known URI in
        // getVersionFlagFromUri.
        if (StringUtils.isBlank(schemaUrl)) {
            return schemaUrl;
        }
        String normalized = schemaUrl;
        // Remove trailing hash
        normalized = StringUtils.removeEnd(normalized, "#");
        // Replace HTTP with HTTPS (if URL starts with http://)
        if (normalized.startsWith("http://")) {
            normalized = "https://" + normalized.substring(7);
        }

        // Normalize path (remove duplicate slashes and trailing slashes)
        // Find the position after protocol (://)
        int protocolIndex = normalized.indexOf("://");
        if (protocolIndex > 0) {
            // Keep protocol part intact
            String protocol = normalized.substring(0, protocolIndex + 3);
            // Get the rest part (domain + path)
            String path = normalized.substring(protocolIndex + 3);
            // Replace duplicate slashes with single slash
            path = path.replaceAll("/{2,}", "/");
            // Recombine the URL
            normalized = protocol + path;
        }
        // Remove trailing slash (if any)
        normalized = StringUtils.removeEnd(normalized, "/");

        return normalized;
    }

    public static SpecVersion.VersionFlag getVersionFlagFromUri(String schemaUri) throws SchemaValidationException {
        // Both sides are normalized, so an http or https scheme and a trailing "#" or "/" do not
        // affect the match.
        schemaUri = normalize(schemaUri);
        if (normalize(JsonMetaSchema.getV4().getUri()).equals(schemaUri)) {
            return SpecVersion.VersionFlag.V4;
        }
        if (normalize(JsonMetaSchema.getV6().getUri()).equals(schemaUri)) {
            return SpecVersion.VersionFlag.V6;
        }
        if (normalize(JsonMetaSchema.getV7().getUri()).equals(schemaUri)) {
            return SpecVersion.VersionFlag.V7;
        }
        if (normalize(JsonMetaSchema.getV201909().getUri()).equals(schemaUri)) {
            return SpecVersion.VersionFlag.V201909;
        }
        if (normalize(JsonMetaSchema.getV202012().getUri()).equals(schemaUri)) {
            return SpecVersion.VersionFlag.V202012;
        }
        throw new SchemaValidationException("Unsupported schema: " + schemaUri);
    }
}
