/*
 * Character sequence whose positions may hold ECI values, queried through isECI and getECIValue
 * alongside charAt.
 */
package dev.quamerel.minecraft.libs.zxing.common;

public interface ECIInput {
  int length();
  
  char charAt(int paramInt);
  
  CharSequence subSequence(int paramInt1, int paramInt2);
  
  boolean isECI(int paramInt);
  
  int getECIValue(int paramInt);
  
  boolean haveNCharacters(int paramInt1, int paramInt2);
}
