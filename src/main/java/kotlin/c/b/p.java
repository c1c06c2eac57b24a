/*
 * Base factory that wraps a Class in e, renders lambdas from the text of their type, and returns
 * function and property references unchanged.
 */
package kotlin.c.b;

public class p {

  public kotlin.f.b_2 a(Class jClass) {
    return new e(jClass);
  }

  public String a(final k lambda) {
    return a((h) lambda);
  }

  /**
   * Renders a lambda by its first generic interface, without the "kotlin.jvm.functions." prefix.
   */
  public String a(final h lambda) {
    // For example, "kotlin.jvm.functions.Function1<...>" becomes "Function1<...>". If the class
    // declares no interfaces directly, index 0 throws.
    String interfaceName = lambda.getClass().getGenericInterfaces()[0].toString();

    return interfaceName.startsWith("kotlin.jvm.functions.")
        ? interfaceName.substring("kotlin.jvm.functions.".length())
        : interfaceName;
  }

  public kotlin.f.d_2 a(i function) {
    return function;
  }

  public kotlin.f.f a(m property) {
    return property;
  }
}
