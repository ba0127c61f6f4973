/*
 * Captures a full generic type, including its type arguments, as a Type that Gson can use;
 * AccountAdapter does this with an anonymous subclass for ArrayList<SeedInfo>. Each constructor
 * canonicalizes the type, derives its raw class and fixes the hash code, so tokens are immutable
 * and equals compares the captured types.
 */
package typetoken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

/**
 * A wrapper for a <code>Type</code> with a cached hash-code.
 */
public class TypeToken<T> {

  public static <T> TypeToken<T> get(Class<T> type) {
    return new TypeToken<T>(type);
  }

  public static TypeToken<?> get(final Type type) {
    return new TypeToken<Object>(type);
  }

  protected TypeToken() {
    // Reads the type argument from this anonymous subclass's generic superclass; for example, new
    // TypeToken<ArrayList<SeedInfo>>() {} yields ArrayList<SeedInfo> with raw type ArrayList.
    type = getSuperclassTypeParameter(this.getClass());
    rawType = (Class<? super T>) $Gson$Types.getRawType(type);
    hashCode = type.hashCode();
  }

  TypeToken(Type type) {
    // Rejects a null type before canonicalizing, so the static get methods also fail on null.
    this.type = $Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(type));
    this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
    this.hashCode = this.type.hashCode();
  }

  static Type getSuperclassTypeParameter(final Class<?> subclass) {
    final Type superClass = subclass.getGenericSuperclass();
    // A raw subclass has a plain Class as its superclass, with no type argument to read.
    if (superClass instanceof Class) {
      throw new RuntimeException("Missing type parameter.");
    }
    final ParameterizedType paramSuperClass = (ParameterizedType) superClass;
    return $Gson$Types.canonicalize(paramSuperClass.getActualTypeArguments()[0]);
  }

  /**
   * Returns the most specific information about the raw type.
   */
  public final Class<? super T> getRawType() {
    return rawType;
  }

  /**
   * Returns the type represented by this object.
   */
  public final Type getType() {
    return type;
  }

  final Type type;
  final Class<? super T> rawType;
  final int hashCode;

  @Override
  public final boolean equals(Object o) {
    return o instanceof TypeToken && $Gson$Types.equals(type, ((TypeToken<?>) o).type);
  }

  @Override
  public final int hashCode() {
    return hashCode;
  }

  @Override
  public final String toString() {
    return $Gson$Types.typeToString(type);
  }
}
