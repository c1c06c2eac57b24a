/*
 * Concrete property reference whose e(), f() and g() return the constructor's owner, name and
 * signature. b(receiver) wraps the receiver in a one-element array and passes it to i().a.
 */
package kotlin.c.b;

public class n extends m {

  private final kotlin.f.c_2 c;
  private final String d;
  private final String e;

  public n(kotlin.f.c_2 owner, String name, String signature) {
    this.c = owner;
    this.d = name;
    this.e = signature;
  }

  @Override
  public kotlin.f.c_2 e() {
    return c;
  }

  @Override
  public String f() {
    return d;
  }

  @Override
  public String g() {
    return e;
  }

  @Override
  public Object b(Object receiver) {
    return i().a(new Object[]{receiver});
  }
}
