/*
 * Builds ReferenceTranslator objects that map between names and objects in one of three ways. The
 * first uses two parallel arrays searched in both directions. The second uses a map only for
 * object-to-name lookups, and the third uses a map only for name-to-object lookups. Each
 * translator keeps the array or map it was given rather than a copy, so later changes to it show
 * through.
 */
package torn.schema.util;

import java.util.Map;

import torn.schema.ReferenceTranslator;

public final class ReferenceTranslatorFactory {
  
  
////////////////////////////////////////////////////////////////////////////////

public static <X> ReferenceTranslator<X> createTranslatorForArray(
 String names[], X[] objects
) {
 return new ArrayTranslator<X>(names, objects);
}

////////////////////////////////////////////////////////////////////////////////  

public static <X> ReferenceTranslator<X> createFormatterTranslator(
 Map<X, String> map
) {
 return new FormatterTranslator<X>(map);
}

////////////////////////////////////////////////////////////////////////////////

public static <X> ReferenceTranslator<X> createParserTranslator(
 Map<String, X> map
) {
 return new ParserTranslator<X>(map);
}

////////////////////////////////////////////////////////////////////////////////

private static final class ArrayTranslator<X>
implements ReferenceTranslator<X> {
  
 public ArrayTranslator(String names[], X[] objects) {
  this.names = names;
  this.objects = objects;
 }
 
 public String getName(X obj) {
  // Scans from the end and compares by identity, pairing names[i] with objects[i]. An object
  // listed twice yields the name at its higher index, and an equal but distinct object finds
  // nothing and gives null.
  for (int i = objects.length-1; i >= 0; i--) {
   if (obj == objects[i]) return names[i];
  }
  return null;
 }
 
 public X getObject(String name) {
  for (int i = names.length-1; i >= 0; i--) {
   // Matches by equals, so a null name throws NullPointerException; with duplicate names the later
   // entry wins.
   if (name.equals(names[i])) return objects[i];
  }
  return null;
 }

 private final String names[];
 private final X[] objects;

}

////////////////////////////////////////////////////////////////////////////////

private static final class FormatterTranslator<X>
implements ReferenceTranslator<X> {
  
 public FormatterTranslator(Map<X, String> map) {
  this.map = map;
 }
 
 public String getName(X obj) {
  return map.get(obj);
 }
 
 public X getObject(String name) {
  // A formatter only translates objects to names; the reverse lookup is rejected.
  throw new IllegalStateException("This method cannot be called");
 }

 private final Map<X, String> map;

}

////////////////////////////////////////////////////////////////////////////////

private static final class ParserTranslator<X>
implements ReferenceTranslator<X> {
  
 public ParserTranslator(Map<String, X> map) {
  this.map = map;
 }
 
 public X getObject(String name) {
  return map.get(name);
 }
 
 public String getName(X obj) {
  throw new IllegalStateException("This method cannot be called");
 }

 private final Map<String, X> map;

}

////////////////////////////////////////////////////////////////////////////////

}
