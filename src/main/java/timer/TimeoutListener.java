package timer;

public interface TimeoutListener {
	void onTimeout(TimeoutTimer timer);
}
