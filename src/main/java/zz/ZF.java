package zz;

/**
 * emulate scala
 */
public interface ZF<A, B>
{
	/**
	 * Single-argument function that map, fold, filter and foreach in ZOption take.
	 */
	public B f(A a);
}
