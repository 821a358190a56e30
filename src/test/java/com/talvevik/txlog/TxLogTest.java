/*
 * Two tests work in a temporary folder that each test gets fresh. The first writes through
 * LevelDBRepository directly: it checks that saves stay hidden until commit, that listing and
 * deletion behave as expected, and what remains after the repository is opened again with
 * different flags. The second saves and deletes through a TxLogTransaction, then opens the folder
 * again to check what was kept. It then deletes through the TxLog commit path and opens once more
 * to confirm the delete.
 */
package com.talvevik.txlog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LevelDBRepository and TxLogTransaction keep what was committed.
 */
public class TxLogTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void repositorySavesListsAndStartsClean() throws Exception {
    File dir = folder.newFolder();
    LevelDBRepository repository = new LevelDBRepository();
    repository.init(null, dir, false, false);
    repository.save(null, "a1", new byte[] {1});
    repository.save(null, "a2", new byte[] {2});
    // A directory name puts the entry outside the plain names that list returns below.
    repository.save("a3", "x", new byte[] {3});
    repository.save(null, "b1", new byte[] {4});
    // Saves are held until commit, so a load before it still finds nothing.
    assertNull(repository.load(null, "a1"));
    repository.commit();
    assertArrayEquals(new byte[] {1}, repository.load(null, "a1"));
    assertArrayEquals(new byte[] {3}, repository.load("a3", "x"));
    // Only the names outside any directory, under the prefix.
    assertEquals(Arrays.asList("a1", "a2"), Arrays.asList(repository.list("a")));
    repository.delete(null, "a2");
    // Deleting a name that was never saved counts as a bad delete, which gives the counts of 1 and
    // 1 checked below.
    repository.delete(null, "none");
    repository.commit();
    assertNull(repository.load(null, "a2"));
    assertEquals(1, repository.getNbDeletedObjects());
    assertEquals(1, repository.getNbBadDeletedObjects());
    repository.close();

    // Opening with the two-argument init keeps what was committed before.
    repository.init(null, dir);
    assertArrayEquals(new byte[] {4}, repository.load(null, "b1"));
    repository.close();

    // With the last flag set, opening empties the store, so listing with the empty prefix returns
    // nothing.
    repository.init(null, dir, false, true);
    assertEquals(0, repository.list("").length);
    repository.close();
  }

  @Test
  public void transactionCommitSurvivesReopen() throws Exception {
    String dir = folder.newFolder().getPath();
    TxLogTransaction transaction = new TxLogTransaction();
    transaction.init(dir);
    transaction.begin();
    transaction.save("kept", "obj");
    transaction.save("dropped", "gone");
    transaction.delete("gone");
    // The thread's log is read before what was committed.
    assertEquals("kept", transaction.load("obj"));
    assertNull(transaction.load("gone"));
    transaction.commit(true);
    transaction.stop();

    transaction = new TxLogTransaction();
    transaction.init(dir);
    assertEquals("kept", transaction.load("obj"));
    assertNull(transaction.load("gone"));
    // The TxLog path commits the same way and runs its callback after.
    transaction.getTxLog().initValueRecords();
    transaction.delete("obj");
    // A one-element array lets the anonymous Runnable set a flag that the test can read.
    final boolean[] ran = {false};
    transaction.getTxLog().commit(new Runnable() {
      public void run() {
        ran[0] = true;
      }
    });
    assertEquals(true, ran[0]);
    transaction.stop();

    transaction = new TxLogTransaction();
    transaction.init(dir);
    assertNull(transaction.load("obj"));
    transaction.stop();
  }
}
