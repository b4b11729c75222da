/*
 * Pairs a name with a value in two public, mutable fields.
 */
package com.prirarix.netpay.b2cAPI;

/**
 * <p>Description: 返回结果中的一个名称/值对</p>
 */
public class NamedValue {
  public String name;
  public String value;

  public NamedValue(String name, String value) {
    this.name = name;
    this.value = value;
  }
}
