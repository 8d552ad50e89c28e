// Stand-in for the agent that loads this plug-in: a mutable reference.
package valvadex.lang.ref;

public class OBJECT<V> {
	public V value;
}
