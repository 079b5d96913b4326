// Stand-in for the maker's pipes library: only the members this project calls.
package net.elsaza.pipes;

// Something that declares names into the pipes language; the project only passes it around.
public interface Declarer {
}
