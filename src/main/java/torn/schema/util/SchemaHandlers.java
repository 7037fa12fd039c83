/*
 * Provides shared text formats for Point, Point2D, Boolean and Rectangle values. Each is written
 * as a parenthesised, comma-separated list, except Boolean, which uses its plain string. Parsing
 * checks the brackets and comma positions and reports a malformed layout through ex as a
 * ParseException. It then hands each field to the standard number parsers.
 */
package torn.schema.util;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.text.ParseException;

import torn.util.FormatHandler;

final class SchemaHandlers {

 /**
  * Always throws, so a call acts as an exit from the parser; the error offset is always 0.
  */
 private static void ex(String className, String format) throws ParseException {
  throw new ParseException("Bad " + className + " format: " + format, 0);
 }

 private static final class PointHandler implements FormatHandler {

  private static final String NAME = "point";

  public String format(Object object) {
   Point p = (Point) object;
   return '(' + Integer.toString(p.x) + ',' + Integer.toString(p.y) + ')';
  }

  public Object parse(String text) throws ParseException {
   int len = text.length();
   // Text must be non-empty, must start with '(' and must end with ')'.
   if (text.charAt(0) != '(' || text.charAt(len-1) != ')') ex(NAME, text);
   int i = text.indexOf(',');
   if (i == -1) ex(NAME, text);
   // For "(3,-4)" the comma is at index 2, giving x from "3" and y from "-4"; everything after the
   // first comma becomes y.
   return new Point(
          Integer.parseInt(text.substring(1, i)),
          Integer.parseInt(text.substring(i+1, len-1))
         );
  }
 }

 private static final class Point2DHandler implements FormatHandler {

  private static final String NAME = "point";

  public String format(Object object) {
   Point2D p = (Point2D) object;
   return '(' + Double.toString(p.getX()) + ',' + Double.toString(p.getY()) + ')';
  }

  public Object parse(String text) throws ParseException {
   int len = text.length();
   if (text.charAt(0) != '(' || text.charAt(len-1) != ')') ex(NAME, text);
   int i = text.indexOf(',');
   if (i == -1) ex(NAME, text);
   return new Point2D.Double(
          Double.parseDouble(text.substring(1, i)),
          Double.parseDouble(text.substring(i+1, len-1))
         );
  }

 }

 private static final class BooleanHandler implements FormatHandler {

  public String format(Object object) { return object.toString(); }

  public Object parse(String text) throws ParseException {
   // Returns TRUE only for "true" in any letter case; any other text gives FALSE rather than an
   // error.
   return Boolean.valueOf(text);
  }

 }

 private static final class RectangleHandler implements FormatHandler {

  private static final String NAME = "rectangle";

  public String format(Object object) {
   return "(" + ((Rectangle) object).x + ',' +
                ((Rectangle) object).y + ',' +
                ((Rectangle) object).width + ',' +
                ((Rectangle) object).height + ")";
  }

  public Object parse(String text) throws ParseException {
   Rectangle rect = new Rectangle();

   int len = text.length();
   // Tracing "(1,2,30,40)": the first two commas at 2 and 4 give x=1 and y=2, then the third at 7
   // splits width "30" from height "40".
   if (text.charAt(0) != '(' || text.charAt(len-1) != ')') ex(NAME, text);
   int i = text.indexOf(',');
   int j = text.indexOf(',', i+1);
   if (i == -1 || j == -1) ex(NAME, text);

   rect.x = Integer.parseInt(text.substring(1, i));
   rect.y = Integer.parseInt(text.substring(i+1, j));

   i = j; j = text.indexOf(',', j+1);
   if (j == -1) ex(NAME, text);
   rect.width = Integer.parseInt(text.substring(i+1, j));
   rect.height = Integer.parseInt(text.substring(j+1, len-1));

   return rect;
  }

 }//class RectangleHandler

 /**
  * Single stateless instances that callers in the package share.
  */
 public static final FormatHandler rectangleHandler = new RectangleHandler();
 public static final FormatHandler booleanHandler = new BooleanHandler();
 public static final FormatHandler pointHandler = new PointHandler();
 public static final FormatHandler point2DHandler = new Point2DHandler();

}
