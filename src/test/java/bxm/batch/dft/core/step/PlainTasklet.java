package bxm.batch.dft.core.step;

/** A tasklet that keeps every default. */
public class PlainTasklet extends AbstractTasklet {
}
