/*
 * Abstract property reference that takes its equality, hash and text from e(), f(), g() and b().
 * d() returns the superclass's d() result cast to kotlin.f.e, and a kotlin.f.e that is not an l is
 * compared by its own equals with c().
 */
package kotlin.c.b;

public abstract class l extends c_2 implements kotlin.f.e {

  @Override
  protected kotlin.f.a_2 d() {
    return h();
  }

  protected kotlin.f.e h() {
    return (kotlin.f.e) super.d();
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (other instanceof l) {
      l that = (l) other;
      // Unlike in i, e() is not null-checked here or in hashCode, so it must return non-null.
      return this.e().equals(that.e())
          && this.f().equals(that.f())
          && this.g().equals(that.g())
          && j.a(this.b(), that.b());
    }
    if (other instanceof kotlin.f.e) {
      return other.equals(c());
    }
    return false;
  }

  @Override
  public int hashCode() {
    return (e().hashCode() * 31 + f().hashCode()) * 31 + g().hashCode();
  }

  @Override
  public String toString() {
    kotlin.f.a_2 reflected = c();
    if (reflected != this) {
      return reflected.toString();
    }
    return "property " + f() + " (Kotlin reflection is not available)";
  }
}
