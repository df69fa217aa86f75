// Stand-in of the form platform: reads form and entity metadata from the project's resources (metadata/<id>.json).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class EntityMetadataCache {
    private static final Map<String, JSONObject> FORMS = new HashMap<>();
    private static final Map<String, BillEntityType> TYPES = new HashMap<>();

    /** The entity type of an entity number (or of the entity a form runs on). */
    public static EntityType getDataEntityType(String entityName) {
        JSONObject meta = getFormMeta(entityName);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for " + entityName);
        }
        String entity = meta.getString("entity");
        if (entity != null && !entity.equals(entityName)) {
            return getDataEntityType(entity);
        }
        return TYPES.computeIfAbsent(entityName, name -> build(name, meta));
    }

    /** The parsed metadata file of a form or entity, or null when the project has none. */
    public static synchronized JSONObject getFormMeta(String formId) {
        if (!FORMS.containsKey(formId)) {
            FORMS.put(formId, read(formId));
        }
        return FORMS.get(formId);
    }

    private static JSONObject read(String formId) {
        // This stub reads metadata from JSON files on the classpath and gives null when there is
        // none, whereas the platform's cache loads the deployed form and entity metadata.
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + formId + ".json")) {
            if (in == null) {
                return null;
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillEntityType build(String name, JSONObject meta) {
        BillEntityType type = new BillEntityType(name, meta.getString("name"));
        fill(type, meta);
        return type;
    }

    private static void fill(EntityType type, JSONObject meta) {
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                String spec = field.getValue().toString();
                int space = spec.indexOf(' ');
                String display = space < 0 ? null : spec.substring(space + 1);
                String[] kind = (space < 0 ? spec : spec.substring(0, space)).split(":");
                type.addField(new FieldProperty(field.getKey(), kind[0], kind.length > 1 ? kind[1] : null, display));
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                JSONObject entryMeta = (JSONObject) e.getValue();
                EntityType entry = new EntityType(e.getKey(), entryMeta.getString("name"));
                fill(entry, entryMeta);
                type.addEntry(entry, entryMeta.getBooleanValue("card"), entryMeta.getIntValue("rows"));
            }
        }
    }
}
