/*
 * A checked exception that carries either no message or the one given.
 */
package com.valnevex.common.appproperties;

public class AppPropertiesException extends Exception
{
  public AppPropertiesException()
  {
    super();
  }

  public AppPropertiesException(String s)
  {
    super(s);
  }

}
