package p2p.session;

public interface Marker {
}
