/*
 * Function reference that takes its equality, hash and text from its own e(), f(), g() and b()
 * values, and gets its reflected form from o's factory through a(). d() returns the superclass's
 * d() result cast to kotlin.f.d_2 through h(). A kotlin.f.d_2 that is not an i is compared by
 * calling its own equals with c().
 */
package kotlin.c.b;

// Function reference that describes itself plainly when full Kotlin reflection is missing
public class i extends c_2 implements h, kotlin.f.d_2 {
  private final int c;

  public i(int arity, Object receiver) {
    super(receiver);
    this.c = arity;
  }

  @Override
  protected kotlin.f.a_2 d() {
    return h();
  }

  protected kotlin.f.d_2 h() {
    return (kotlin.f.d_2) super.d();
  }

  @Override
  protected kotlin.f.a_2 a() {
    return o.a(this);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (other instanceof i) {
      i that = (i) other;
      return (this.e() == null ? that.e() == null : this.e().equals(that.e()))
          && this.f().equals(that.f())
          && this.g().equals(that.g())
          && j.a(this.b(), that.b());
    }
    if (other instanceof kotlin.f.d_2) {
      return other.equals(c());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // A null e() counts as 0. With hashes e=1, f=2 and g=3, the result is (31+2)*31+3 = 1026.
    return ((e() == null ? 0 : e().hashCode() * 31) + f().hashCode()) * 31 + g().hashCode();
  }

  @Override
  public String toString() {
    kotlin.f.a_2 reflected = c();
    if (reflected != this) {
      return reflected.toString();
    }
    return "<init>".equals(f())
        ? "constructor (Kotlin reflection is not available)"
        : "function " + f() + " (Kotlin reflection is not available)";
  }
}
