package cn.fenverel.phone.extension.reqrsp;

/**
 * Two values held together, such as a header's name and value.
 */
public class Pair<A, B> {

	private final A first;

	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A first() {
		return first;
	}

	public B second() {
		return second;
	}
}
