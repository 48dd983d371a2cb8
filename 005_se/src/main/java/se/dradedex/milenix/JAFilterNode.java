package se.dradedex.milenix;

import com.github.cliftonlabs.json_simple.Jsonable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A filter and the stage it runs in. Its JSON form holds the stage and the filter's settings, so
 * that it changes when they change.
 */
public class JAFilterNode implements Jsonable {

    private final JAFilter filter;
    private final int stage;

    public JAFilterNode(JAFilter filter, int stage) {
        this.filter = filter;
        this.stage = stage;
    }

    public JAFilter getFilter() {
        return filter;
    }

    public int getStage() {
        return stage;
    }

    /**
     * Nodes are equal when they hold the same filter instance for the same stage.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof JAFilterNode)) {
            return false;
        }
        JAFilterNode other = (JAFilterNode) obj;
        return filter == other.filter && stage == other.stage;
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(filter), stage);
    }

    @Override
    public String toJson() {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("stage", stage);
        node.put("filter", filter);
        try {
            return new JSONEncoder().serialize(node);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public void toJson(Writer writer) throws IOException {
        writer.write(toJson());
    }
}
