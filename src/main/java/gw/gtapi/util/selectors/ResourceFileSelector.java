/*
 * Hands out random entries from lists built from classpath text files, one entry per line.
 * Subclasses supply the list in loadData, usually by calling loadList. loadList reads through a
 * static cache that every instance shares, so a file already loaded for the same class is not read
 * again. getTypedValue indexes the list held in _data with the instance's Random, which is either
 * passed in or taken from RandomizationUtil.
 */
package gw.gtapi.util.selectors;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.gw.gtload.FeatureLibrary;

import gw.gtapi.util.LockingLazyVar;
import gw.gtapi.util.RandomizationUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ResourceFileSelector<T> implements TypedValueSelector<T> {
  private static final Logger LOGGER = LoggerFactory.getLogger(ResourceFileSelector.class);

  /**
   * Keyed on the class and file name pair; getUnchecked loads a missing key through
   * readResourceContents. No size or expiry limit is set, so loaded lists stay, while a failed
   * load stores nothing and is retried on the next request.
   */
  private static final LoadingCache<ResourceId, List<String>> FILE_MAP = CacheBuilder.newBuilder().build(
      CacheLoader.from(new Function<ResourceId, List<String>>() {
        @Override
        @Nullable
        public List<String> apply(@Nullable ResourceId id) {
          return readResourceContents(id);
        }
      })
  );

  private final Random _randomizer;

  /**
   * init is the only caller of loadData, through loadDataInner; getList reads the subclass's list
   * from this holder.
   */
  private LockingLazyVar<List<T>> _data = new LockingLazyVar<List<T>>() {
    @Override
    protected List<T> init() {
      return loadDataInner();
    }
  };

  public ResourceFileSelector() {
      this(RandomizationUtil.getRandom());
  }

  public ResourceFileSelector(Random generator) {
    _randomizer = generator;
  }

  public Object getPerfValue() {
    return getTypedValue();
  }

  @Override
  public T getTypedValue() {
    final List<T> selectFrom = getList();

    if(selectFrom.isEmpty()) {
      throw new IllegalArgumentException("list to select from is empty. - " + this);
    }

    return selectFrom.get(getRandom().nextInt(selectFrom.size()));
  }

  protected List<String> loadList(String fileName) {
    return loadList(getClass(), fileName);
  }

  public static List<String> loadListFromDefaultLocation(String fileName) {
    return loadList(ResourceFileSelector.class, fileName);
  }

  /**
   * The class is part of the cache key, so one file name loaded from two subclasses is cached
   * twice.
   */
  private static List<String> loadList(Class clazz, String fileName) {
    return FILE_MAP.getUnchecked(new ResourceId(clazz, fileName)); 
  }

  /**
   * The lookup always resolves fileName against FeatureLibrary's class, where a leading slash
   * makes it absolute; clazz is used only in the not-found message.
   */
  public static InputStream getResourceFileStream(Class clazz, String fileName) {
    final InputStream resourceAsStream = FeatureLibrary.class.getResourceAsStream(fileName);
    if(resourceAsStream == null) {
      throw new RuntimeException("Could not find resource file: " + fileName + ", for class: " + clazz.toString());
    } else {
      return resourceAsStream;
    }
  }

  protected List<T> getList() {
    return _data.get();
  }

  protected abstract List<T> loadData();

  /**
   * Returns the lines in file order as an immutable list, without terminators; with no charset
   * given, InputStreamReader decodes with the platform default.
   */
  private static List<String> readResourceContents(ResourceId id) {
    Class clazz = id.getResourceClass();
    String fileName = id.getFileName();
    LOGGER.debug("ResourceFileSelector loading: " + fileName + " for class: " + clazz.toString());
    ImmutableList.Builder<String> builder =  ImmutableList.builder();

    InputStream is = null;
    Reader isr = null;
    BufferedReader reader = null;
    try {
      is = getResourceFileStream(clazz, fileName);
      isr = new InputStreamReader(is);
      reader = new BufferedReader(isr);
      String line;
      while ((line = reader.readLine()) != null) {
        builder.add(line);
      }
      return builder.build();
    } catch (IOException ioe) {
      throw new IllegalStateException("IOException loading resource: " + fileName + " for class: " + clazz.toString(), ioe);
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage());
      throw new RuntimeException(e.getMessage());
    } finally {
      // Closes the outermost wrapper first; an IOException while closing is only logged and does
      // not replace the result or the exception from the try.
      try {
        if (reader != null) {
          reader.close();
        }
        if (isr != null) {
          isr.close();
        }
        if (is != null) {
          is.close();
        }
      } catch (IOException ex) {
        LOGGER.info("ResourceFileSelector IOException closing: " + fileName + " for class: " + clazz.toString(), ex);
      }
    }
  }

  private List<T> loadDataInner() {
    LOGGER.debug("ResourceFileSelector: " + getClass().getName() + " load data.");
    return loadData();
  }

  /** Get the randomizer to use for this selector */
  public Random getRandom() {
    return _randomizer;
  }

  /**
   * Cache key for FILE_MAP; the constructor rejects nulls, so equals and hashCode need no null
   * checks.
   */
  private static class ResourceId {
    private final Class _class;
    private final String _fileName;

    private ResourceId(Class aClass, String fileName) {
      _class = Preconditions.checkNotNull(aClass, "class cannot be null");
      _fileName = Preconditions.checkNotNull(fileName, "fileName cannot be null");
    }

    public Class getResourceClass() {
      return _class;
    }

    public String getFileName() {
      return _fileName;
    }

    @Override
    public boolean equals(Object that) {
      return this == that || (that != null && getClass() == that.getClass() &&
              _class.equals(((ResourceId) that)._class) &&
              _fileName.equals(((ResourceId) that)._fileName));
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(_class, _fileName);
    }
  }
}
