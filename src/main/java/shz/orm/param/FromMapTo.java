/*
 * A String-to-String hash map that can be passed wherever an OrmParam is expected; each
 * constructor forwards to the matching HashMap constructor.
 */
package shz.orm.param;

import java.util.HashMap;
import java.util.Map;

public class FromMapTo extends HashMap<String, String> implements OrmParam {
    public FromMapTo(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public FromMapTo(int initialCapacity) {
        super(initialCapacity);
    }

    public FromMapTo() {
    }

    public FromMapTo(Map<? extends String, ? extends String> m) {
        super(m);
    }
}
