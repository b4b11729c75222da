/*
 * An ordered list of OpResult rows from an opResultSet, read by row index and field name.
 */
package com.prirarix.netpay.b2cAPI;

import java.util.Vector;

/**
 * <p>Title: 网银商户</p>
 * <p>Description: 接收打解包类</p>
 */
public class OpResultSet {
  private Vector resultSet = new Vector(20);
  public OpResultSet() {
  }

  public void addOpResult(OpResult res)
  {
      resultSet.add(res);
  }

  public int getOpresultNum()
  {
      return resultSet.size();
  }

  public OpResult getOpresult(int i)
  {
      // (i+1) > size is the same test as i >= size. A negative i still reaches elementAt and
      // throws.
      if ((i+1) > resultSet.size())
              return null;
      return (OpResult) resultSet.elementAt(i);
  }

  public String getResultValueByName(int index,String name)
  {
      OpResult result;
      // An out-of-range row gives "", the same value getValueByName gives for a missing name. For
      // example, index 0 on an empty set returns "".
      if ((index+1)>resultSet.size())
              return "";
      result = (OpResult)resultSet.elementAt(index);
      return result.getValueByName(name);
  }

  public void releaseAll()
  {
    resultSet.removeAllElements();
  }

}
