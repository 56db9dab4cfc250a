package com.lanvebex.i3dx.appsmodel.set;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A set of (A, B, C) triples of ids with views by slot. getX(y, z) gives the X of the triples holding
 * the two others; getXbyY(y) the X of the triples whose Y is y; getXY(x) maps, for the triples whose X
 * is x, the remaining slot to its set of Y; getXY() maps every X to its set of Y.
 */
public class MapMapSet {

  /**
   * As a record, a triple has value equality, so adding the same three ids twice keeps one triple.
   */
  private record Triple(String a, String b, String c) {
  }

  /**
   * Insertion order is kept, so every view lists ids in the order their first triple was added.
   */
  private final Set<Triple> triples = new LinkedHashSet<>();

  public void add(String a, String b, String c) {
    triples.add(new Triple(a, b, c));
  }

  /**
   * Each view scans all triples and returns a new set, so changing the result never touches the
   * stored triples.
   */
  private Set<String> pick(Predicate<Triple> filter, Function<Triple, String> slot) {
    Set<String> r = new LinkedHashSet<>();
    triples.stream().filter(filter).map(slot).forEach(r::add);
    return r;
  }

  private Map<String, Set<String>> group(Predicate<Triple> filter, Function<Triple, String> key, Function<Triple, String> value) {
    Map<String, Set<String>> r = new LinkedHashMap<>();
    // A group is created the first time its key is met, so keys with no matching triple never
    // appear.
    triples.stream().filter(filter).forEach(t -> r.computeIfAbsent(key.apply(t), k -> new LinkedHashSet<>()).add(value.apply(t)));
    return r;
  }

  public Set<String> getAllA() { return pick(t -> true, Triple::a); }
  public Set<String> getAllB() { return pick(t -> true, Triple::b); }
  public Set<String> getAllC() { return pick(t -> true, Triple::c); }

  /**
   * These filters call equals on the stored slot, so add must not be given null ids.
   */
  public Set<String> getA(String b, String c) { return pick(t -> t.b().equals(b) && t.c().equals(c), Triple::a); }
  public Set<String> getB(String a, String c) { return pick(t -> t.a().equals(a) && t.c().equals(c), Triple::b); }
  public Set<String> getC(String a, String b) { return pick(t -> t.a().equals(a) && t.b().equals(b), Triple::c); }

  public Set<String> getAbyB(String b) { return pick(t -> t.b().equals(b), Triple::a); }
  public Set<String> getAbyC(String c) { return pick(t -> t.c().equals(c), Triple::a); }
  public Set<String> getBbyA(String a) { return pick(t -> t.a().equals(a), Triple::b); }
  public Set<String> getCbyA(String a) { return pick(t -> t.a().equals(a), Triple::c); }
  public Set<String> getCbyB(String b) { return pick(t -> t.b().equals(b), Triple::c); }

  /**
   * The key is the C slot and the values are the B ids. Example: (a1,b1,c1) and (a1,b2,c1) give
   * getAB("a1") = {c1: [b1, b2]}.
   */
  public Map<String, Set<String>> getAB(String a) { return group(t -> t.a().equals(a), Triple::c, Triple::b); }
  public Map<String, Set<String>> getAC(String a) { return group(t -> t.a().equals(a), Triple::b, Triple::c); }
  public Map<String, Set<String>> getBA(String b) { return group(t -> t.b().equals(b), Triple::c, Triple::a); }
  public Map<String, Set<String>> getBC(String b) { return group(t -> t.b().equals(b), Triple::a, Triple::c); }
  public Map<String, Set<String>> getCA(String c) { return group(t -> t.c().equals(c), Triple::b, Triple::a); }
  public Map<String, Set<String>> getCB(String c) { return group(t -> t.c().equals(c), Triple::a, Triple::b); }

  public Map<String, Set<String>> getBC() { return group(t -> true, Triple::b, Triple::c); }
  public Map<String, Set<String>> getCA() { return group(t -> true, Triple::c, Triple::a); }
}
