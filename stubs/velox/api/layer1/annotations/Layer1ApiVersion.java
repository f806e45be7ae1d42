package velox.api.layer1.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the charting host's layer1 API: only the members this add-on calls. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Layer1ApiVersion {
    Layer1ApiVersionValue value();
}
