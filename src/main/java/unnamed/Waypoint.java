package unnamed;

/**
 * A map point that an Enemy steers to; ActorSlot.waypoints holds a queue of them.
 */
public class Waypoint {
	public int x;
	public int y;

	public Waypoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
