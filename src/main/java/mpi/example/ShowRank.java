/*
 * Five threads each register and print their rank, numbered 0 to 4 in the order init runs, since
 * each rank is the shared map's size at registration.
 */
package mpi.example;

import mpi.MPI;
import mpi.MPIException;
import mpi.MPIImplementation;
import mpi.Processor;

public class ShowRank
    extends Processor
{

  public ShowRank(){
  }

  public static void main(final java.lang.String[] args){
    MPIImplementation.createProcessors(ShowRank.class,5);
  }

  public void main(MPI mpi)
    throws MPIException
  {
    mpi.init(null);
    int rank = mpi.Rank();
    java.lang.System.out.println("processus started with rank "+rank);
  }


}
