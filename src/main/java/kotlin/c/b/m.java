/*
 * Property reference whose a(receiver) forwards to b(receiver), with i() taken from h() and its
 * reflected form from o.
 */
package kotlin.c.b;

public abstract class m extends l implements kotlin.f.f {

  @Override
  protected kotlin.f.a_2 a() {
    return o.a(this);
  }

  @Override
  public Object a(Object receiver) {
    return b(receiver);
  }

  @Override
  public kotlin.f.f.a_2 i() {
    return ((kotlin.f.f) h()).i();
  }
}
