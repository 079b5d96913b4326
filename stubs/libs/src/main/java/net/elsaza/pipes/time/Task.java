// Stand-in for the maker's pipes library: only the members this project calls.
package net.elsaza.pipes.time;

// Work run on a Period; the project only passes it around.
public interface Task {
}
