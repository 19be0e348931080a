/*
 * Builds a ConverterRegistry holding one converter per field type; each call returns a fresh
 * registry with new converter instances.
 */
package b.a.e.s.i.l.converter;

public class ConverterFactory
{
  public final ConverterRegistry buildRegistry(){
    // The thirteen constructors below set distinct types, so no registration replaces another and
    // the order does not change lookups.
    ConverterRegistry registry = new ConverterRegistry();
    registry.register(new UnicodeZStringConverter());
    registry.register(new AlphaConverter());
    registry.register(new NumericSignedConverter());
    registry.register(new NumericFloatConverter());
    registry.register(new NumericStringConverter());
    registry.register(new BooleanConverter());
    registry.register(new DateStringConverter());
    registry.register(new DateIntegerConverter());
    registry.register(new TimeStringConverter());
    registry.register(new TimeIntegerConverter());
    registry.register(new BlobConverter());
    registry.register(new AnsiBlobConverter());
    registry.register(new UnicodeBlobConverter());
    return registry;
  }
}
