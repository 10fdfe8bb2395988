package zz;

/**
 * Emulate scala/haskell
 */
public interface ZF2<A, B, C>
{
	/**
	 * Two-argument function; the result type is independent of both inputs.
	 */
	public C f(A a, B b);
}
