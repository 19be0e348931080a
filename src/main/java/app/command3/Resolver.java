/*
 * Contract exposing a name and turning an expression, read through an XmlParser, into a
 * ParseResult.
 */
package app.command3;

import app.device.xml.XmlParser;

public interface Resolver {
    String getName();
    ParseResult resolve(String expr, XmlParser xmlParser);
}
