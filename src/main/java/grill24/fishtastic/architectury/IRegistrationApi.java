package grill24.fishtastic.architectury;

/** The platform's registration entry points, as {@link RegistrationApiSided} hands them out. */
public interface IRegistrationApi {
}
