/*
 * Names the token kinds of a JSON stream, from array and object brackets to END_DOCUMENT.
 */
package dev.quamerel.minecraft.libs.gson.stream;

public enum JsonToken {
  BEGIN_ARRAY,
  END_ARRAY,
  BEGIN_OBJECT,
  END_OBJECT,
  NAME,
  STRING,
  NUMBER,
  BOOLEAN,
  NULL,
  END_DOCUMENT;
}
