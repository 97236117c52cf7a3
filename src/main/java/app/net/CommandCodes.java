package app.net;

import ralmedor.app.Util;

/** Command numbers of the direct channel, looked up by the number as written ("161" -> 161). */
public class CommandCodes
{
  private Util numbers = new Util();

  public int getCode(String code)
  {
    return numbers.parseNumber(code);
  }
}
