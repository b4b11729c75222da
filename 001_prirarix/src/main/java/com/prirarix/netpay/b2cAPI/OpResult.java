/*
 * An ordered list of NamedValue pairs, filled by the reply parser and read by index or by name.
 */
package com.prirarix.netpay.b2cAPI;

import java.util.Vector;

/**
 * <p>Title: 网银商户</p>
 * <p>Description: 接收打解包类</p>
 */
public class OpResult {
  private Vector result = new Vector(20);
  public OpResult() {
  }

  public void addNamedValue(NamedValue nv)
  {
      result.add(nv);
  }

  public int getNamedValueNum()
  {
      return result.size();
  }

  /**
   * An index at or past the end returns null. A negative index makes elementAt throw.
   */
  public NamedValue getNamedValue(int i)
  {
      if (result.size()<=i)
      {
          return null;
      }
      return (NamedValue) result.elementAt(i);
  }

  /**
   * Scans in order and returns the first match. It returns "" when the name is absent, so an
   * absent field and an empty one look alike.
   */
  public String getValueByName(String name)
  {
      if (result.size()<1)
          return "";
      for (int i=0;i<result.size();i++)
      {
          NamedValue nv = (NamedValue)result.elementAt(i);
          if (nv.name.equals(name))
              return nv.value;
      }
      return "";
  }

  public void releaseAll()
  {
    result.removeAllElements();
  }
}
