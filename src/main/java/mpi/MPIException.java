/*
 * Checked exception whose message text states why an MPI primitive failed.
 */
package mpi;

public class MPIException
  extends java.lang.Exception
{
  public MPIException(java.lang.String reason){
    super(reason);
  }
}
