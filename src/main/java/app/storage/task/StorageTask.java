/*
 * A Runnable whose kind field picks one of four actions over three untyped argument slots. Kind 0
 * serves one storage method call against a file-backed store. It makes sure the store's directory
 * exists, dispatches on the method name to read a key, read everything, list keys, read the count
 * index or write a value, then posts the result or the caught exception to the store's handler
 * together with the callback. Kinds 1 and 2, and any other value, pass the arguments to static
 * methods on EglRenderer and VideoFileRenderer. Each argument must fit the cast for its kind, or a
 * cast fails.
 */
package app.storage.task;

import android.os.Handler;
import android.util.AtomicFile;

import call.MethodCall;

import callback.ResultCallback;

import collections.ListUtil;
import collections.MapBuilder;

import com.valsaza.webrtc.audio.b_2;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import objects.ObjectsUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.EglRenderer;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;

import pair.KeyValuePair;

import app.storage.FileBackedStore;

import strings.StringUtil;

public final class StorageTask implements Runnable {
   /**
    * 0 selects the storage call, 1 and 2 the EglRenderer calls, and any other value the
    * VideoFileRenderer call.
    */
   public final int kind;
   /**
    * For kind 0 these hold the store, the method call and the result callback, in that order.
    */
   public final Object arg1;
   public final Object arg2;
   public final Object arg3;

   /**
    * The kind comes last in the parameter list, after the three arguments.
    */
   public StorageTask(Object arg1, Object arg2, Object arg3, int kind) {
      this.kind = kind;
      this.arg1 = arg1;
      this.arg2 = arg2;
      this.arg3 = arg3;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         FileBackedStore store = (FileBackedStore)this.arg1;
         // The store's tertiary field supplies the handler, so both outcomes reach the callback
         // through that handler's thread.
         Handler handler = (Handler)store.tertiary;
         MethodCall methodCall = (MethodCall)this.arg2;
         ResultCallback resultCallback = (ResultCallback)this.arg3;

         // Any exception thrown from here on, including failed casts and JSON errors, is posted
         // with code 6 instead of propagating out of run.
         try {
            File dir = (File)store.primary;
            // A path that exists as a plain file fails both checks, because isDirectory is false
            // and mkdirs cannot create it.
            if (!dir.isDirectory() && !dir.mkdirs()) {
               throw new IllegalStateException("directory_unavailable");
            }

            Object result;
            // Any method name not listed, including "writeIfAbsent", falls to the default branch,
            // which writes.
            switch(methodCall.method) {
            case "readKey": {
               Object keyArg = methodCall.argument("key");
               if (keyArg == null) {
                  throw new IllegalArgumentException("Required value was null.");
               }

               String key = (String)keyArg;
               // Every key must sit under the "eldatix:" namespace; other keys are rejected before
               // any file is touched.
               if (!key.startsWith("eldatix:")) {
                  throw new IllegalArgumentException("Failed requirement.");
               }

               Serializable value = store.readValue(key);
               // An absent value yields a null result rather than a map.
               if (value == null) {
                  result = null;
               } else {
                  Integer count = FileBackedStore.countMessages(value, key);
                  Map index = store.readIndex();
                  // The index is only rewritten when the count changed. For example, if the index
                  // holds 3 and the value now counts 4, 4 is stored and saved.
                  if (!index.containsKey(key) || !ObjectsUtil.equals(index.get(key), count)) {
                     index.put(key, count);

                     // Refreshing the stored count is best effort.
                     try {
                        store.writeIndex(index);
                     } catch (Exception ignored) {
                     }
                  }

                  KeyValuePair valuePair = new KeyValuePair("value", value);
                  KeyValuePair countPair = new KeyValuePair("count", count);
                  result = MapBuilder.of(valuePair, countPair);
               }
               break;
            }
            case "readAll":
               result = store.readAll();
               break;
            case "listKeys": {
               String prefix = (String)methodCall.argument("prefix");
               // A missing prefix means the whole namespace. A given prefix must still start with
               // "eldatix:", so "eldatix:chat" is accepted and "chat" is rejected.
               if (prefix == null) {
                  prefix = "eldatix:";
               }

               if (!prefix.startsWith("eldatix:")) {
                  throw new IllegalArgumentException("Failed requirement.");
               }

               // The prefix is matched through StringUtil.startsWith against every key the store
               // lists as valid.
               Iterable keys = store.listValidKeys();
               ArrayList matching = new ArrayList();
               for (Object element : keys) {
                  if (StringUtil.startsWith((String)element, prefix)) {
                     matching.add(element);
                  }
               }

               result = matching;
               break;
            }
            case "readIndex": {
               String prefix = (String)methodCall.argument("prefix");
               if (prefix == null) {
                  prefix = "eldatix:";
               }

               if (!prefix.startsWith("eldatix:")) {
                  throw new IllegalArgumentException("Failed requirement.");
               }

               // Keeps entries under the prefix plus the client id and migration markers.
               Map index = store.readIndex();
               LinkedHashMap filtered = new LinkedHashMap();
               for (Object item : index.entrySet()) {
                  Map.Entry entry = (Map.Entry)item;
                  String entryKey = (String)entry.getKey();
                  // With the prefix "eldatix:chat", the keys "eldatix:chat_1", "eldatix:client_id"
                  // and "eldatix:files_migration_x" are kept, while "eldatix:draft" is dropped.
                  if (!StringUtil.startsWith(entryKey, prefix) && !entryKey.equals("eldatix:client_id") && !entryKey.startsWith("eldatix:files_migration_")) {
                     continue;
                  }

                  filtered.put(entry.getKey(), entry.getValue());
               }

               KeyValuePair directoryPair = new KeyValuePair("directory", dir.getAbsolutePath());
               // "keys" lists every filtered key, including those whose count is null.
               KeyValuePair keysPair = new KeyValuePair("keys", ListUtil.toList(filtered.keySet()));
               LinkedHashMap counts = new LinkedHashMap();
               for (Object item : filtered.entrySet()) {
                  Map.Entry entry = (Map.Entry)item;
                  // A non-Integer index value makes this cast throw, and the catch block then
                  // posts the error.
                  Integer count = (Integer)entry.getValue();
                  if (count != null) {
                     counts.put(entry.getKey(), entry.getValue());
                  }
               }

               KeyValuePair countsPair = new KeyValuePair("counts", counts);
               result = MapBuilder.of(directoryPair, keysPair, countsPair);
               break;
            }
            default: {
               Object keyArg = methodCall.argument("key");
               if (keyArg == null) {
                  throw new IllegalArgumentException("Required value was null.");
               }

               String key2 = (String)keyArg;
               if (!key2.startsWith("eldatix:")) {
                  throw new IllegalArgumentException("Failed requirement.");
               }

               Object v = methodCall.argument("value");
               if (v == null) {
                  throw new IllegalArgumentException("Required value was null.");
               }

               // A List becomes a JSONArray below, and a String is stored as it is.
               if (!(v instanceof String) && !(v instanceof List)) {
                  throw new IllegalArgumentException("Failed requirement.");
               }

               File base = store.fileFor(key2).getBaseFile();
               boolean written;
               // A leftover backup file also counts as an existing value.
               if (methodCall.method.equals("writeIfAbsent") && (base.exists() || (new File(base.getPath() + ".bak")).exists())) {
                  written = false;
               } else {
                  AtomicFile aFile = store.fileFor(key2);
                  Object jsonValue;
                  if (v instanceof List) {
                     jsonValue = new JSONArray((Collection)v);
                  } else {
                     jsonValue = v;
                  }

                  // The stored file is a JSON object such as {"key":"eldatix:a","value":"x"}.
                  String json = (new JSONObject()).put("key", key2).put("value", jsonValue).toString();
                  FileBackedStore.writeAndVerify(aFile, json);
                  // The index update comes after the file write. If it fails, the value is already
                  // on disk, yet the exception is still posted, unlike the best-effort refresh in
                  // readKey.
                  Map index = store.readIndex();
                  index.put(key2, FileBackedStore.countMessages(v, key2));
                  store.writeIndex(index);
                  written = true;
               }

               // The result is true when the value was written and false when the write was
               // skipped.
               result = written;
               break;
            }
            }

            handler.post(new b_2(5, resultCallback, (Serializable)result));
         } catch (Exception e) {
            handler.post(new b_2(6, resultCallback, e));
         }
         return;
      case 1:
         // Each renderer case casts its slots to the types shown and hands them on unchanged.
         EglRenderer.f((EglRenderer)this.arg1, (CountDownLatch)this.arg2, (EglRenderer.FrameListener)this.arg3);
         return;
      case 2:
         EglRenderer.b((EglRenderer)this.arg1, (CountDownLatch)this.arg2, (EglRenderer.RenderListener)this.arg3);
         return;
      default:
         VideoFileRenderer.d((VideoFileRenderer)this.arg1, (VideoFrame.I420Buffer)this.arg2, (VideoFrame)this.arg3);
      }
   }
}
