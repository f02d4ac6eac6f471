/*
 * Checks the HelloWorld, Ring and ShowRank examples against the lines they are expected to print.
 * run() starts the example's main class in a child JVM on the same classpath and returns its
 * output for the assertions.
 */
package mpi.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Runs each example as its users do: its main in a child JVM, which also keeps one run's
 * static process map out of the next.
 */
public class ExamplesTest
{
  private static java.lang.String run(java.lang.Class example)
    throws java.lang.Exception
  {
    java.lang.Process p = new java.lang.ProcessBuilder(
        java.lang.System.getProperty("java.home")+"/bin/java",
        "-cp", java.lang.System.getProperty("java.class.path"), example.getName())
      .redirectErrorStream(true).start();
    // On timeout the child is killed so it cannot outlive the test. Its output is read only after
    // it exits, with stderr merged into stdout.
    boolean finished = p.waitFor(20, java.util.concurrent.TimeUnit.SECONDS);
    if(!finished) p.destroyForcibly();
    assertTrue(finished, example.getName()+" did not finish");
    return new java.lang.String(p.getInputStream().readAllBytes());
  }

  @Test
  public void helloWorldDeliversTheMessageToRankOne()
    throws java.lang.Exception
  {
    assertTrue(run(HelloWorld.class).contains("processus 1 has received the message 'Hello world!'"));
  }

  @Test
  public void ringPassesTheMessageRoundAndBackHome()
    throws java.lang.Exception
  {
    java.lang.String out = run(Ring.class);
    for(int rank=1;rank<6;rank++){
      assertTrue(out.contains("processus "+rank+" has just received the message '"), out);
      // (rank+1)%6 wraps the last hop, so rank 5 forwards to 0.
      assertTrue(out.contains("processus "+rank+" forwarding the message to "+(rank+1)%6), out);
    }
    // The quotes must enclose exactly nine characters, followed by a newline.
    assertTrue(java.util.regex.Pattern.compile("message is back home '.{9}'\n").matcher(out).find(), out);
  }

  @Test
  public void showRankPrintsEachRankOnce()
    throws java.lang.Exception
  {
    java.lang.String out = run(ShowRank.class);
    for(int rank=0;rank<5;rank++){
      // With limit -1, split returns one more piece than there are matches, so 2 pieces means the
      // line appears exactly once.
      assertEquals(2, out.split("processus started with rank "+rank+"\n", -1).length, out);
    }
  }
}
