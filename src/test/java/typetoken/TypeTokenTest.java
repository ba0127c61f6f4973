/*
 * Checks that an anonymous TypeToken subclass keeps its full generic type, and that it agrees with
 * TypeToken.get on the same Type in equals and hashCode. It also checks that a raw subclass and a
 * null type are both refused.
 */
package typetoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class TypeTokenTest {

    @Test
    public void anonymousSubclassKeepsItsTypeArgument() {
        TypeToken<ArrayList<String>> token = new TypeToken<ArrayList<String>>() {
        };
        assertEquals(ArrayList.class, token.getRawType());
        ParameterizedType type = (ParameterizedType) token.getType();
        assertEquals(String.class, type.getActualTypeArguments()[0]);
        // toString gives the type's full name, including its type arguments.
        assertEquals("java.util.ArrayList<java.lang.String>", token.toString());

        TypeToken<?> same = TypeToken.get(type);
        assertTrue(token.equals(same));
        assertEquals(token.hashCode(), same.hashCode());
        // Same argument but a different raw type, so the tokens must differ.
        assertFalse(token.equals(new TypeToken<List<String>>() {
        }));
        assertEquals(String.class, TypeToken.get(String.class).getType());
    }

    @Test
    @SuppressWarnings("rawtypes")
    public void rawSubclassAndNullTypeAreRefused() {
        try {
            new TypeToken() {
            };
            // fail throws AssertionError, which is not a RuntimeException, so the catch below
            // cannot swallow it.
            fail();
        } catch (RuntimeException e) {
            assertEquals("Missing type parameter.", e.getMessage());
        }
        try {
            TypeToken.get(null);
            fail();
        } catch (NullPointerException expected) {
        }
    }
}
