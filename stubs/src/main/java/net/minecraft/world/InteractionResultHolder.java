// Stand-in for Minecraft's InteractionResultHolder (caravansconvoys test host): a result with the stack it leaves.
package net.minecraft.world;

/**
 * Pairs an InteractionResult with the object it leaves; sidedSuccess gives SUCCESS on the client
 * and CONSUME on the server, as vanilla does.
 */
public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) {
        this.result = result;
        this.object = object;
    }

    public InteractionResult getResult() {
        return result;
    }

    public T getObject() {
        return object;
    }

    public static <T> InteractionResultHolder<T> success(T t) {
        return new InteractionResultHolder<>(InteractionResult.SUCCESS, t);
    }

    public static <T> InteractionResultHolder<T> consume(T t) {
        return new InteractionResultHolder<>(InteractionResult.CONSUME, t);
    }

    public static <T> InteractionResultHolder<T> pass(T t) {
        return new InteractionResultHolder<>(InteractionResult.PASS, t);
    }

    public static <T> InteractionResultHolder<T> fail(T t) {
        return new InteractionResultHolder<>(InteractionResult.FAIL, t);
    }

    public static <T> InteractionResultHolder<T> sidedSuccess(T t, boolean isClientSide) {
        return isClientSide ? success(t) : consume(t);
    }
}
