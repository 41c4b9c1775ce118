/*
 * Static helpers for XPath: each call gets a new XPath from the default factory, and evaluating a
 * compiled expression turns the checked XPathExpressionException into a RuntimeException.
 */
package com.obvefen.forms.insight;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public class XPathUtils {

  private XPathUtils() {
  }

  public static XPath createXPath() {
    return XPathFactory.newInstance().newXPath();
  }

  /**
   * Evaluation failures are rethrown unchecked.
   */
  public static Object evaluate(XPathExpression expression, Object item, QName returnType) {
    try {
      return expression.evaluate(item, returnType);
    } catch (XPathExpressionException e) {
      throw new RuntimeException(e);
    }
  }
}
