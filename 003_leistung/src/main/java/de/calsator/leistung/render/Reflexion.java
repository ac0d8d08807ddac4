/*
 * Memoizes three wrapped reflective lookups per class and name in ConcurrentHashMaps held by
 * ClassValue, one table per lookup so their results never mix. Hits report Aktiv.NETZ; null
 * results are not stored, so a missing member is looked up again on every call.
 */
package de.calsator.leistung.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

public final class Reflexion {
  private static final ClassValue<ConcurrentHashMap<String, Field>> FELDER = new Tabelle<>();
  private static final ClassValue<ConcurrentHashMap<String, Field>> EIGENE_FELDER = new Tabelle<>();
  private static final ClassValue<ConcurrentHashMap<String, Method>> METHODEN = new Tabelle<>();

  private Reflexion() {
  }

  /**
   * Gives each class its own empty map on first use.
   */
  private static final class Tabelle<T> extends ClassValue<ConcurrentHashMap<String, T>> {
    @Override
    protected ConcurrentHashMap<String, T> computeValue(Class<?> klasse) {
      return new ConcurrentHashMap<>();
    }
  }

  public static Field feld(Class<?> klasse, String name, Operation<Field> operation) {
    return holen(FELDER, klasse, name, operation);
  }

  public static Field eigenesFeld(Class<?> klasse, String name, Operation<Field> operation) {
    return holen(EIGENE_FELDER, klasse, name, operation);
  }

  public static Method methode(
      Class<?> klasse, String name, Class<?>[] argumente, Operation<Method> operation) {
    // Only zero-argument lookups are cached, because the key is the name alone; lookups with
    // parameters would otherwise share one entry.
    if (klasse == null || name == null || argumente == null || argumente.length != 0) {
      return operation.call(klasse, name, argumente);
    }
    ConcurrentHashMap<String, Method> tabelle = METHODEN.get(klasse);
    Method gemerkt = tabelle.get(name);
    if (gemerkt != null) {
      Aktiv.melde(Aktiv.NETZ);
      return gemerkt;
    }
    Method methode = operation.call(klasse, name, argumente);
    if (methode != null) {
      // putIfAbsent keeps the first stored result when threads race, though each caller still
      // returns the one it resolved.
      tabelle.putIfAbsent(name, methode);
    }
    return methode;
  }

  private static Field holen(
      ClassValue<ConcurrentHashMap<String, Field>> tabelle,
      Class<?> klasse,
      String name,
      Operation<Field> operation) {
    // A null class or name bypasses the cache, since neither can key a table.
    if (klasse == null || name == null) {
      return operation.call(klasse, name);
    }
    ConcurrentHashMap<String, Field> gemerkt = tabelle.get(klasse);
    Field feld = gemerkt.get(name);
    if (feld != null) {
      Aktiv.melde(Aktiv.NETZ);
      return feld;
    }
    Field auflösung = operation.call(klasse, name);
    if (auflösung != null) {
      gemerkt.putIfAbsent(name, auflösung);
    }
    return auflösung;
  }
}
