/*
 * Checks that lookup finds a name in the inner or outer scope and gives null for a name in
 * neither.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ScopeTest {
    @Test
    public void looksANameUpThroughTheOuterScopes() {
        Scope scope = new Scope(new Scope(Scope.EMPTY, "card", "balloons"), "to", "5551234");
        assertEquals("balloons", scope.lookup("card"));
        assertEquals("5551234", scope.lookup("to"));
        assertNull(scope.lookup("missing"));
    }
}
