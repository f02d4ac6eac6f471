/*
 * Two threads meet at a barrier, then rank 0 sends a 12-byte greeting and rank 1 waits for it and
 * prints it.
 */
package mpi.example;

import mpi.MPI;
import mpi.MPIException;
import mpi.MPIImplementation;
import mpi.Processor;

public class HelloWorld
    extends Processor
{



  public static void main(final java.lang.String[] args){
    MPIImplementation.createProcessors(HelloWorld.class,2);
  }

  public void main(MPI mpi)
    throws MPIException
  {
    mpi.init(null);
    int rank = mpi.Rank();
	int [] toWaitFor = new int [2];
	toWaitFor[0] = 0;
	toWaitFor[1] = 1;
	// The barrier ensures both ranks are in the shared map before Send looks up rank 1.
	mpi.Barrier(toWaitFor);
    if(rank == 0){
      mpi.Send("Hello world!".getBytes(),12,MPI.CHAR,1,0);
    }else{
      byte [] bytes = new byte[12];
      mpi.Recv(bytes,12,MPI.CHAR,0,0);

      java.lang.System.out.println("processus "+rank+" has received the message '"+new java.lang.String(bytes)+"'");
    }

  }
}
