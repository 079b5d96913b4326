// Stand-in for the maker's pipes library: only the members this project calls.
package net.elsaza.pipes.time;

public interface Clock {
    Clock SYSTEM = System::currentTimeMillis;

    // Epoch millis.
    long now();
}
