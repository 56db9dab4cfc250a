/*
 * Records a chain of MQL command keywords and their arguments; map takes each keyword from the
 * name of the builder method that called it. tokens holds (keyword, argument count) pairs in call
 * order, and parameters holds every argument in one flat list. The counts are what split
 * parameters back among the keywords. toString renders a literal command with quoted arguments,
 * and build renders one with $n placeholders plus the argument list. businessobject, connection,
 * flattablerow and list also set the query Type, and execute and process hand the whole builder to
 * a driver.
 */
package com.lanvebex.i3dx.appsdrivers.matrix.mql;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.util.MatrixException;

public class QueryBuilder
{
  public static enum Type
  {
    connection, flattable, list, businessobject
  }

  public QueryBuilder add()
  {
    return map();
  }

  public QueryBuilder businessobject(String type, String name)
  {
    // With no revision given, the revision argument is "-".
    return businessobject(type, name, DEFAULT_REVISION);
  }

  public QueryBuilder businessobject(String type, String name, String revision)
  {
    // type is overwritten by each call to businessobject, connection, flattablerow or list, so the
    // last such call decides getType.
    this.type = Type.businessobject;
    return this.map(type, name, revision);
  }

  public QueryBuilder connection()
  {
    type = Type.connection;
    return map();
  }

  public QueryBuilder count()
  {
    return map();
  }

  public QueryBuilder dump()
  {
    return map();
  }

  public QueryBuilder end(int i)
  {
    return map(i);
  }

  public QueryBuilder evaluate()
  {
    return map();
  }

  /**
   * Checked IOException and MatrixException from the driver are rethrown wrapped in an unchecked
   * RuntimeException.
   */
  public List<MQLObjectV2> execute(MQLDriverV2 driver)
  {
    try
    {
      return driver.execute(this);
    }
    catch (IOException | MatrixException e)
    {
      throw new RuntimeException(e);
    }
  }

  public QueryBuilder expand()
  {
    return map();
  }

  public QueryBuilder expression(String e)
  {
    return map(e);
  }

  public QueryBuilder flattablerow(String id)
  {
    type = Type.flattable;
    return map(id);
  }

  public QueryBuilder hidden()
  {
    return map();
  }

  public QueryBuilder into()
  {
    return map();
  }

  public QueryBuilder list(String type, String qualifier)
  {
    this.type = Type.list;
    return map(type, qualifier);
  }

  public QueryBuilder master()
  {
    return map();
  }

  public QueryBuilder on(QueryBuilder o)
  {
    // Records "on" with no arguments, then appends all of o's keywords and arguments after it.
    return map().compose(o);
  }

  public QueryBuilder print()
  {
    return map();
  }

  public QueryBuilder query()
  {
    return map();
  }

  public QueryBuilder relationship(String rel)
  {
    return map(rel);
  }

  public QueryBuilder select(String... types)
  {
    // The cast spreads the array into separate arguments instead of passing it as one.
    return map((Object[]) types);
  }

  public QueryBuilder select(ArgumentBuilder... arguments)
  {
    return map((Object[]) arguments);
  }

  public QueryBuilder set(String var)
  {
    return map(var);
  }

  public QueryBuilder start()
  {
    return map();
  }
  
  public QueryBuilder start(int i)
  {
    return map(i);
  }

  public QueryBuilder tcl()
  {
    return map();
  }

  /**
   * Each entry pairs a keyword with the number of following entries in parameters that belong to
   * it.
   */
  private List<Map.Entry<String, Integer>> tokens    = new ArrayList<>();
  private List<String> parameters = new ArrayList<>();
  private Type type;

  
  @Override
  public String toString()
  {
    // Works on a copy so that consuming arguments leaves the builder's own list untouched.
    LinkedList<String> parameters = new LinkedList<>(this.parameters);
    return tokens.stream().map(token -> {
      List<String> command = new ArrayList<>();
      command.add(token.getKey());
      // Takes this keyword's share from the front and quotes each one, e.g. tokens
      // [(print,0),(businessobject,3)] with parameters [Part, A, -] gives: print businessobject
      // "Part" "A" "-".
      command.addAll(parameters.subList(0, token.getValue()).stream()
          .map(s -> String.format("\"%s\"", s)).collect(Collectors.toList()));
      // Removing the consumed items moves the next keyword's arguments to the front.
      parameters.subList(0, token.getValue()).clear();
      return command.stream().collect(Collectors.joining(" "));
    }).collect(Collectors.joining(" "));  
  }

  public Pair<String,List<String>> build()
  {
    Queue<String> parameters = new ConcurrentLinkedQueue<>(this.parameters);
    String query = tokens.stream()
        .map(token -> {
          List<String> command = new ArrayList<>();
          command.add(token.getKey());
          for(int i = 0; i < token.getValue(); ++i) {
            // Placeholder number is the count of arguments already consumed plus one: with 3
            // parameters the first gives $1, and after one poll the next gives $2.
            command.add(String.format("$%d", this.parameters.size() - parameters.size() + 1));
            parameters.poll();
          }
          return command.stream().collect(Collectors.joining(" "));
        }).collect(Collectors.joining(" "));
    // The returned list is the builder's live parameter list.
    return new Pair<>(query, this.parameters);
  }
  
  public Type getType()
  {
    return type;
  }

  public QueryBuilder limit(int i)
  {
    return map(i);
  }

  public QueryBuilder orderby(String s)
  {
    return map(s);
  }

  public String process(MQLDriverV2 driver)
  {
    return driver.process(this);
  }

  public QueryBuilder temporary()
  {
    return map();
  }

  public QueryBuilder transaction()
  {
    return map();
  }

  public QueryBuilder type(String type)
  {
    return map(type);
  }

  public QueryBuilder where(WhereBuilder o)
  {
    return map(o);
  }

  // The calling method's name becomes the command token.
  protected QueryBuilder map(Object... parameters)
  {
    // A null varargs array is treated as no arguments.
    List<String> contents =
        Stream.of(Optional.ofNullable(parameters).orElseGet(() -> new Object[]{}))
          .map(Object::toString).collect(Collectors.toList());
    // Stack index 1 is the direct caller, so map must be called straight from the method whose
    // name is the keyword; an intermediate helper would record its own name.
    String token = new Throwable().getStackTrace()[1].getMethodName();
    this.parameters.addAll(contents);
    this.tokens.add(new AbstractMap.SimpleEntry<>(token, contents.size())); 
    return this;
  }

  protected QueryBuilder compose(QueryBuilder o)
  {
    // Appending o's tokens and parameters together keeps the argument counts aligned with the flat
    // list.
    this.tokens.addAll(o.tokens);
    this.parameters.addAll(o.parameters);
    return this;
  }

  protected Object[] concat(Object[] first, Object[] second)
  {
    // Produces one array holding the elements of first followed by those of second.
    return Stream.of(first, second).flatMap(Stream::of).toArray();
  }

  private static final String DEFAULT_REVISION = "-"; 
}
