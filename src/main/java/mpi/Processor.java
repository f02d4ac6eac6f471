/*
 * Thread whose run hands a new MPIImplementation to the subclass main, printing any MPIException.
 */
package mpi;

public abstract class Processor
    extends java.lang.Thread
{


  public final void run(){
    try{
      main(new MPIImplementation());
    }catch(MPIException me){
      me.printStackTrace();
    }
  }

  public abstract void main(MPI mpi)
    throws MPIException;
}
