/*
 * Six threads pass a 9-byte message around a ring: rank 0 starts it, each other rank waits for its
 * predecessor, blanks one random byte and forwards it, until rank 0 receives it back.
 */
package mpi.example;

import mpi.MPI;
import mpi.MPIException;
import mpi.MPIImplementation;
import mpi.Processor;

public class Ring
    extends Processor
{

  public static void main(final java.lang.String[] args){
    MPIImplementation.createProcessors(Ring.class,6);
  }

  public void main(MPI mpi)
    throws MPIException
  {
    mpi.init(null);
    int rank = mpi.Rank();

	int [] whoToWaitFor = new int [6];
	whoToWaitFor[0] = 0;
	whoToWaitFor[1] = 1;
	whoToWaitFor[2] = 2;
	whoToWaitFor[3] = 3;
	whoToWaitFor[4] = 4;
	whoToWaitFor[5] = 5;
	// Waits until all six ranks have called init, so Size returns 6 and every Send target exists.
	mpi.Barrier(whoToWaitFor);

    int size = mpi.Size();

    if(rank == 0){
      mpi.Send("catch me!".getBytes(),9,MPI.CHAR,1,0);

      byte [] bytes = new byte[9];
      mpi.Recv(bytes,9,MPI.CHAR,size-1,0);

      java.lang.System.out.println("message is back home '"+new java.lang.String(bytes)+"'");
    }else{
      byte [] bytes = new byte[9];
      mpi.Recv(bytes,9,MPI.CHAR,rank-1,0);

      java.lang.System.out.println("processus "+rank+" has just received the message '"+new java.lang.String(bytes)+"'");

      bytes[(int)(java.lang.Math.random()*9)] = '_';

      java.lang.System.out.println("processus "+rank+" forwarding the message to "+(rank+1)%size);

      // The modulo wraps the last rank back to 0, e.g. (5+1)%6 = 0, closing the ring.
      mpi.Send(bytes,9,MPI.CHAR,(rank+1)%size,0);
    }
  }
}
