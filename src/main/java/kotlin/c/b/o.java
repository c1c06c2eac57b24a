/*
 * Chooses a reflection factory once, when the class loads, and forwards each static a(...) call to
 * it.
 */
package kotlin.c.b;

public class o {
  private static final p a;
  private static final kotlin.f.b_2[] b;

  static {
    p tmp;
    try {
      // try load real reflection factory
      tmp = (p) Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
    } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
      // fallback to base factory
      tmp = null;
    }
    // If the named class is missing or unusable, tmp stays null and the base p serves every
    // request. Exceptions other than the four listed are not caught.
    a = tmp != null ? tmp : new p();
    b = new kotlin.f.b_2[0];
  }

  public static kotlin.f.b_2 a(Class jClass) {
    return a.a(jClass);
  }

  public static String a(k lambda) {
    return a.a(lambda);
  }

  public static kotlin.f.d_2 a(i function) {
    return a.a(function);
  }

  public static kotlin.f.f a(m property) {
    return a.a(property);
  }
}
