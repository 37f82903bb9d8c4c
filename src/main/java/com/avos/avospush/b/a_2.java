/*
 * Keeps a property's name, optional alias, type and reflective getter and setter, and calls the
 * getter or setter on a target object through Method.invoke. Any failure, including a missing
 * accessor, is caught and logged only when y.d() is true, so a failed read returns null and a
 * failed write does nothing.
 */
package com.avos.avospush.b;

import com.avos.avoscloud.ar;
import com.avos.avoscloud.bt;
import com.avos.avoscloud.y;

import java.lang.reflect.Method;

/** Reads and writes one property through its getter and setter. */
public class a_2 {
   // property name
   String a;
 // getter
 Method b;
 // setter
 Method c;
 // alias of the property
 String d;
 // property type
 Class<?> e;

 public a_2(String fieldName, String alias, Method getter, Method setter,
     Class<?> type) {
   this.d = alias;
   this.a = fieldName;
   this.b = getter;
   this.c = setter;
   this.e = type;
 }

 public void a(Method getter) {
   this.b = getter;
 }

 public void b(Method setter) {
   this.c = setter;
 }

 public String a() {
   // Returns the field name a when ar.b(d) holds for the alias, otherwise the alias d itself.
   return ar.b(d) ? a : d;
 }

 public Class<?> b() {
   return this.e;
 }

 public Object a(Object target) {
   Object result = null;
   try {
     if (b != null) {
       result = b.invoke(target);
     } else {
       // A missing getter is sent into the same catch as a failed invoke, so both cases end with a
       // null result.
       throw new RuntimeException();
     }
   } catch (Exception e) {
     if (y.d()) bt.a_2.b("Failed to invoke getter:" + this.a);
   }
   return result;
 }

 public void a(Object target, Object value) {
   try {
     if (c != null) {
       c.invoke(target, value);
     } else {
       throw new RuntimeException();
     }
   } catch (Exception e) {
     if (y.d()) bt.a_2.b("Failed to invoke setter:" + this.a);
   }
 }
}
