// Stand-in for the maker's pipes library: only the members this project calls.
package net.elsaza.pipes.time;

// A schedule for tasks; the project only passes it around.
public interface Period {
}
