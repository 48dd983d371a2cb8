package se.dradedex.milenix;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import se.dradedex.util.annotations.NoLinkForward;

/**
 * An album object that stands for another one in a virtual folder, e.g. an image shown in a
 * view. It is the object it points to in every respect, except for the methods marked
 * {@link NoLinkForward}, which it answers itself: it is an internal link, and it lies within its
 * virtual folder.
 */
public interface LinkAlbumObject extends AlbumObject {

    /**
     * The object this link stands for.
     */
    AlbumObject getTarget();

    /**
     * A link to the target in the folder.
     */
    static LinkAlbumObject of(AlbumObject target, AlbumObject folder) {
        return (LinkAlbumObject) Proxy.newProxyInstance(LinkAlbumObject.class.getClassLoader(),
                new Class<?>[]{LinkAlbumObject.class}, new Forwarder(target, folder));
    }

    /**
     * Forwards the calls of a link to its target.
     */
    final class Forwarder implements InvocationHandler {

        private final AlbumObject target;
        private final AlbumObject folder;

        Forwarder(AlbumObject target, AlbumObject folder) {
            this.target = target;
            this.folder = folder;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "getTarget":
                    return target;
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "Link to " + target;
                default:
                    break;
            }
            if (method.isAnnotationPresent(NoLinkForward.class)) {
                switch (method.getName()) {
                    case "isLink":
                    case "isInternalLink":
                        return true;
                    case "isWithin":
                        AlbumObject ao = (AlbumObject) args[0];
                        return folder != null && (folder == ao || folder.isWithin(ao));
                    default:
                        break;
                }
            }
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException ex) {
                throw ex.getCause();
            }
        }
    }
}
