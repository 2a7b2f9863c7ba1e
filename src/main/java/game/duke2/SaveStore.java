/*
 * Keeps five settings in a record store at record ids 1 to 5, music, sound, progress, speed and
 * difficulty, and loads classpath resources into byte arrays. open must run first: it opens the
 * store, recreates it when its record count is wrong, and seeds defaults. saveAll overwrites the
 * records from GameState and progress, and loadAll reads them back. Every write goes through the
 * shared buffer and outStream, which are reset after each record.
 */
package game.duke2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class SaveStore {
    private RecordStore store = null;
    private String storeName = "duke2save";
    private ByteArrayOutputStream buffer = null;
    private DataOutputStream outStream = null;
    private static int counter = 0;
    private byte[] bytes = null;

    /**
     * Next id the add methods expect to write; on an empty store the first addRecord returns 1 and
     * resets it to 2, so the seeding goes 1 to 5.
     */
    int nextRecordId = 3;
    public int progress = 0;

    public final void close() {

        try {
            // Close errors are ignored, so close can be called whether or not open succeeded.
            if (this.store != null) this.store.closeRecordStore();
        } catch (Exception e) {
            // ignore
        }

    }

    public SaveStore() {
        // One buffer and stream serialize every write; each record is taken from it and then the
        // buffer is reset.
        buffer = new  ByteArrayOutputStream();
        this.outStream = new DataOutputStream(buffer);


    }
    /**
     * Opens the save-game record store, creating the default records when it is empty.
     */
    public final boolean open() {
        boolean ok = true;
        try {
            this.store = RecordStore.openRecordStore(this.storeName, true);
            int recs   = this.store.getNumRecords();
            // Any count other than 0 or 5 does not match the layout, so the store is deleted and
            // reopened empty.
            if(recs != 0 && recs != 5 ){

               this.store.closeRecordStore();
               RecordStore.deleteRecordStore(this.storeName);
               this.store = RecordStore.openRecordStore(this.storeName, true);
               recs   = this.store.getNumRecords();
            }

            /*
            positions:
            1 - music on
            2 - sound on
            3 - progress
            4 - speed
            5 - difficulty
            */
            if (recs == 0) {

                // Seeded in the listed order; a fresh store assigns ids 1 to 5 in this order,
                // matching what saveAll and loadAll use.
                this.addBooleanRecord(GameState.musicOn);
                this.addBooleanRecord(GameState.sfxOn);
                this.addByteRecord(( byte ) this.progress);
                this.addByteRecord(GameState.gameSpeed);
                this.addByteRecord(GameState.difficulty);

            }




        }
        catch (RecordStoreException ex) {
            // On failure the error is reported and open returns false.
            System.out.println(ex.getMessage());
            GameState.showError(ex.getMessage() + " : InitRecordStore())");
            System.err.println(ex.getMessage());
            ok = false;
        }
        return ok;
    }
    public static boolean isAvailable() {
      return true;
    }
    /**
     * Appends a byte record. Returns record ID or -1 on error.
     */
    private int addByteRecord( byte v) {
      int id = this.nextRecordId;
      try {

          // If the store already holds at least nextRecordId records, nothing is written: the
          // expected id is returned and nextRecordId advances.
          if(this.store.getNumRecords() >= this.nextRecordId){
            this.nextRecordId++;
            return id;
          }

          // From here any storage or stream error leaves -1 as the result.
          id = -1;

        this.outStream.writeByte(v);
        this.outStream.flush();
        this.bytes = this.buffer.toByteArray();
        id = this.store.addRecord(this.bytes, 0, this.bytes.length);
        // Reset so the next record starts from an empty buffer.
        this.buffer.reset();
        this.bytes = null;
        if(id > 0){
          this.nextRecordId = id+1;
        }

      }
      catch (RecordStoreException e) {

      }
      catch (IOException e) {

      }
      return id;
    }
    /**
     * Appends a boolean record. Returns record ID or -1 on error.
     */
    private int addBooleanRecord(boolean v) {
      int id = this.nextRecordId;
      try {

          if(this.store.getNumRecords() >= this.nextRecordId){
            this.nextRecordId++;
            return id;
          }

          id = -1;

        this.outStream.writeBoolean(v);
        this.outStream.flush();
        this.bytes = this.buffer.toByteArray();
        id = this.store.addRecord(this.bytes, 0, this.bytes.length);
        this.buffer.reset();
        this.bytes = null;
        if(id > 0){
          this.nextRecordId = id+1;
        }

      }
      catch (RecordStoreException e) {

      }
      catch (IOException e) {

      }
      return id;
    }


    /**
     * Overwrites record id with one byte; returns false without writing when the store holds fewer
     * than id records, or on a storage error.
     */
    private boolean setByteRecord( int id,  byte v) {
      boolean ok = true;
      try {

        if(this.store.getNumRecords() <  id){
          return false;
        }


        this.outStream.writeByte(v);
        this.outStream.flush();
        this.bytes = this.buffer.toByteArray();
        this.store.setRecord(id, this.bytes, 0, this.bytes.length);
        this.buffer.reset();
        this.bytes = null;

      }
      catch (RecordStoreException e) {
         ok = false;
      }
      catch (IOException e) {
         ok = false;
      }
      return ok;
    }
    /**
     * Overwrites a boolean record. Returns false on error.
     */
    private boolean setBooleanRecord(int id,  boolean v) {
      boolean ok = true;
      try {

        if(this.store.getNumRecords() <  id){
          return false;
        }


        this.outStream.writeBoolean(v);
        this.outStream.flush();
        this.bytes = this.buffer.toByteArray();
        this.store.setRecord(id, this.bytes, 0, this.bytes.length);
        this.buffer.reset();
        this.bytes = null;

      }
      catch (RecordStoreException e) {
         ok = false;
      }
      catch (IOException e) {
         ok = false;
      }
      return ok;
    }

    private byte readByteRecord( int id) {
      byte ret = -1;
      try {

        // The record is copied into a 6-byte array and its first byte decoded; any failure,
        // including a record too long for the array, returns -1.
        final byte[] bytes = new  byte[6];
        final ByteArrayInputStream bStream = new  ByteArrayInputStream(bytes);
        final DataInputStream inStream = new  DataInputStream(bStream);
        this.store.getRecord(id, bytes, 0);
        ret = inStream.readByte();
      } catch (final Exception e)
      {
      }
      return ret;
    }


    private boolean readBooleanRecord( int id) {
      boolean ret = false;
      try {

        // Same as readByteRecord, returning false on any failure.
        final byte[] bytes = new  byte[6];
        final ByteArrayInputStream bStream = new  ByteArrayInputStream(bytes);
        final DataInputStream inStream = new  DataInputStream(bStream);
        this.store.getRecord(id, bytes, 0);
        ret = inStream.readBoolean();
      } catch (final Exception e)
      {
      }
      return ret;
    }

    /**
     * Saves all settings and the progress.
     */
    public final void saveAll() {

            // Results are ignored, so a failed write goes unreported; progress is cast to byte,
            // e.g. 200 is stored and read back as -56.
            this.setBooleanRecord (1,  GameState.musicOn);
            this.setBooleanRecord (2,  GameState.sfxOn);
            this.setByteRecord(3,  ( byte ) this.progress);
            this.setByteRecord(4,  GameState.gameSpeed);
            this.setByteRecord(5,  GameState.difficulty);


    }


    public final void loadAll() {

            // A record that cannot be read gives false for the flags and -1 for the byte values.
            GameState.musicOn = this.readBooleanRecord (1);
            GameState.sfxOn = this.readBooleanRecord (2);
            this.progress=this.readByteRecord(3);
            GameState.gameSpeed = this.readByteRecord(4);
            GameState.difficulty = this.readByteRecord(5);

    }
    public static byte[] nullBytes(){
      return null;
    }


    public static  byte[] loadResource(String pFilePath)
    {

    try{
      byte pData[] = null;
      // Looks the path up through Object's class, so paths start with "/" at the resource root; a
      // missing resource ends in the outer catch and returns null.
      final InputStream in = new java.lang.Object().getClass().
             getResourceAsStream(pFilePath);
      final DataInputStream inStream = new DataInputStream(in);
      try {
        // A single read fills a 16 KB buffer and the whole array is returned with zeros after the
        // data, so a file must fit in 16 KB and readers cannot use the array length as the file
        // size.
        pData = new byte[ 16*1024 ];
        inStream.read(pData);
        return pData;
      } catch (final EOFException eof) {
        System.err.println(eof.getMessage());
        return pData;
      } catch (final IOException ioe) {
        System.err.println(ioe.getMessage());
      } finally {
        try { inStream.close(); } catch (final IOException e) { }
      }
      return null;
}catch(final Exception e){
      return null;
}
}

    static boolean isSupported(){
      return true;
    }

}
