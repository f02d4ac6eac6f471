/*
 * Tests MPIImplementation's in-process message passing: rank assignment on init, matching received
 * messages by source and tag, delivery from concurrent senders, the barrier, and processor
 * creation. Each process comes from initialised(), whose order of init calls fixes its rank. A
 * BeforeEach hook empties the shared static map so that ranks count from zero in every test.
 * Concurrent work goes through start() and finish(), so a blocked call fails its test by timeout
 * instead of hanging the run.
 */
package mpi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class MPIImplementationTest
{
  @BeforeEach
  public void clearProcessMap(){
    // map is static and is filled by init, so the rank assertions below only hold when each test
    // starts from an empty map.
    MPIImplementation.map.clear();
  }

  private static MPIImplementation initialised()
    throws MPIException
  {
    MPIImplementation mpi = new MPIImplementation();
    mpi.init(null);
    return mpi;
  }

  //runs body in a daemon thread, so that a hung call cannot keep the test run alive
  private static java.util.concurrent.FutureTask start(java.util.concurrent.Callable body){
    java.util.concurrent.FutureTask task = new java.util.concurrent.FutureTask(body);
    java.lang.Thread thread = new java.lang.Thread(task);
    thread.setDaemon(true);
    thread.start();
    return task;
  }

  private static void finish(java.util.concurrent.FutureTask task)
    throws java.lang.Exception
  {
    // get throws TimeoutException after 10 seconds, and ExecutionException when the body threw, so
    // a hang or an error in the thread fails the calling test.
    task.get(10, java.util.concurrent.TimeUnit.SECONDS);
  }

  @Test
  public void ranksFollowInitOrderAndMisuseThrows()
    throws java.lang.Exception
  {
    MPIImplementation first = new MPIImplementation();
    MPIImplementation second = new MPIImplementation();
    assertThrows(MPIException.class, () -> first.Rank());
    second.init(null);
    first.init(null);
    // Ranks follow the order of init calls, not of construction: second called init first and gets
    // 0.
    assertEquals(0, second.Rank());
    assertEquals(1, first.Rank());
    assertEquals(2, first.Size());
    // Only ranks 0 and 1 exist, so destination 2 is out of range.
    assertThrows(MPIException.class, () -> first.Send(new byte[1],1,MPI.CHAR,2,0));
    //processus calling init at the same moment still get a rank each
    for(int round=0;round<100;round++){
      MPIImplementation.map.clear();
      final java.util.concurrent.atomic.AtomicBoolean go = new java.util.concurrent.atomic.AtomicBoolean();
      java.util.List racing = new java.util.ArrayList();
      // Each thread spins on go so the three init calls start together; a map size of 3 afterwards
      // shows no registration was lost in the race.
      for(int p=0;p<3;p++) racing.add(start(() -> { while(!go.get()); return initialised(); }));
      go.set(true);
      for(int p=0;p<3;p++) finish((java.util.concurrent.FutureTask)racing.get(p));
      assertEquals(3, MPIImplementation.map.size());
    }
  }

  @Test
  public void receiveTakesTheOldestMessageMatchingSourceAndTag()
    throws java.lang.Exception
  {
    MPIImplementation receiver = initialised();
    MPIImplementation sender = initialised();
    // receiver is rank 0 and sender rank 1, so the queued messages are source 0 tag 7, then source
    // 1 with tags 8, 7 and 7.
    receiver.Send(new byte[]{1},1,MPI.CHAR,0,7);
    sender.Send(new byte[]{2},1,MPI.CHAR,0,8);
    sender.Send(new byte[]{3},1,MPI.CHAR,0,7);
    sender.Send(new byte[]{4},1,MPI.CHAR,0,7);
    byte[] bytes = new byte[1];
    receiver.Recv(bytes,1,MPI.CHAR,1,7);
    assertArrayEquals(new byte[]{3}, bytes);
    receiver.Irecv(bytes,1,MPI.CHAR,1,7);
    assertArrayEquals(new byte[]{4}, bytes);
    // No source-1, tag-7 message is left, so the expected 4 is the buffer's old content: this
    // Irecv must neither block nor write.
    receiver.Irecv(bytes,1,MPI.CHAR,1,7);
    assertArrayEquals(new byte[]{4}, bytes);
    receiver.Irecv(bytes,1,MPI.CHAR,0,7);
    assertArrayEquals(new byte[]{1}, bytes);
    // Tag 8 was sent before both tag-7 messages and is still waiting, so matching skips entries
    // that do not match rather than taking the head of the queue.
    receiver.Irecv(bytes,1,MPI.CHAR,1,8);
    assertArrayEquals(new byte[]{2}, bytes);
  }

  @Test
  public void messagesFromSeveralSendersAllArrive()
    throws java.lang.Exception
  {
    MPIImplementation receiver = initialised();
    final java.util.concurrent.atomic.AtomicBoolean go = new java.util.concurrent.atomic.AtomicBoolean();
    java.util.List senders = new java.util.ArrayList();
    for(int s=1;s<16;s++){
      final MPIImplementation sender = initialised();
      senders.add(start(() -> {
        while(!go.get());
        for(int i=0;i<100;i++){
          // The payload is i as a 4-byte big-endian int and the tag is also i; for example i=3
          // sends bytes 0,0,0,3 with tag 3.
          sender.Send(java.nio.ByteBuffer.allocate(4).putInt(i).array(),4,MPI.CHAR,0,i);
        }
        return null;
      }));
    }
    go.set(true);
    for(int s=0;s<senders.size();s++) finish((java.util.concurrent.FutureTask)senders.get(s));
    //Irecv leaves the -1 filler in place when the message is lost
    for(int s=1;s<16;s++){
      for(int i=0;i<100;i++){
        // The filler reads back as the int -1, which equals no i in 0..99, so a message that never
        // arrives fails the assert.
        byte[] bytes = {-1,-1,-1,-1};
        receiver.Irecv(bytes,4,MPI.CHAR,s,i);
        assertEquals(i, java.nio.ByteBuffer.wrap(bytes).getInt());
      }
    }
  }

  @Test
  public void barrierReturnsOnlyOnceEveryListedRankHasCalledItAgainAndAgain()
    throws java.lang.Exception
  {
    final int[] ranks = {0,1,2};
    java.util.List waiting = new java.util.ArrayList();
    for(int p=0;p<2;p++){
      final MPIImplementation mpi = initialised();
      // The second call checks that the barrier can be passed again after it has released once.
      waiting.add(start(() -> { mpi.Barrier(ranks); mpi.Barrier(ranks); return null; }));
    }
    final MPIImplementation last = initialised();
    // Rank 2 exists but has not called Barrier, so after this pause ranks 0 and 1 must still be
    // blocked.
    java.lang.Thread.sleep(300);
    for(int p=0;p<2;p++) assertFalse(((java.util.concurrent.FutureTask)waiting.get(p)).isDone());
    java.util.concurrent.FutureTask lastTask = start(() -> { last.Barrier(ranks); last.Barrier(ranks); return null; });
    for(int p=0;p<2;p++) finish((java.util.concurrent.FutureTask)waiting.get(p));
    finish(lastTask);
  }

  public static class NoDefaultConstructor
    extends Processor
  {
    public NoDefaultConstructor(int unused){
    }

    /**
     * The body is never run: the test only needs createProcessors to reject this class because its
     * one constructor takes an argument.
     */
    public void main(MPI mpi){
    }
  }

  @Test
  public void createProcessorsNeedsAPublicNoArgumentConstructor(){
    assertThrows(java.lang.IllegalArgumentException.class,
      () -> MPIImplementation.createProcessors(NoDefaultConstructor.class,1));
  }
}
